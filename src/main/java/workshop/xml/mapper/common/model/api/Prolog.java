/*
 * Abstract prolog entry whose subclasses report a kind code and render their text.
 */
package workshop.xml.mapper.common.model.api;

public abstract class Prolog {
    
    public static final int UNKNOWN = 0;
    public static final int FUNCTION = 1;
    
    public abstract int getType();
    public abstract String toString();
}
