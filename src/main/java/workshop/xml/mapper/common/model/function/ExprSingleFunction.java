/*
 * Abstract base for functions that form a single expression; FlowerFunction writes such return
 * expressions without parentheses.
 */
package workshop.xml.mapper.common.model.function;

import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.data.MapperNodePeer;

public abstract class ExprSingleFunction extends Function {
    protected ExprSingleFunction(MapperNodePeer targetNode) {
        super(targetNode);
    }
}
