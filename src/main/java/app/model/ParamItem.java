/*
 * Holds one config parameter's value, read from its paramValue JSON key.
 */
package app.model;

public class ParamItem<T> {

    public T paramValue;

    public T getParamValue() {
        return paramValue;
    }
}
