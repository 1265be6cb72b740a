package onyx.cli.core;

/**
 * Gives the value of an omitted optional parameter.
 */
public interface IDefaultValueProvider {
    /**
     * @param parametersSoFar the converted parameters, those before the omitted one are set.
     */
    Object getDefaultValue(Object[] parametersSoFar) throws Exception;
}
