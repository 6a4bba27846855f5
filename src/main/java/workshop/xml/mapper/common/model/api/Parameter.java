/*
 * Abstract parameter whose subclasses supply the name and type; equality needs both to match, but
 * the hash uses only the name, so parameters that differ only in type share a hash.
 */
package workshop.xml.mapper.common.model.api;

public abstract class Parameter {
    public abstract String getParameterName();
    public abstract TransformType getParameterType();
    
    /**
     * Get the unprefixed name of the parameter.
     *
     * @return null if the name is not set
     */
    public String getUnprefixedParameterName() {
        String name = getParameterName();
        // substring(1) drops the first character, so a name "$in" gives "in"; an empty name would
        // throw.
        return name == null? null : name.substring(1);
    }
    
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Parameter)) return false;
        // An instance with an unset name or type equals nothing, not even itself.
        if (this.getParameterName() == null || this.getParameterType() == null) return false;
        Parameter v = (Parameter)obj;
        if (this.getParameterName().equals(v.getParameterName()) && this.getParameterType().equals(v.getParameterType())) return true;
        return false;
    }
    
    public int hashCode() {
        String name = getParameterName();
        return name == null ? 0 : name.hashCode();
    }
}
