package onyx.cli.core.impl;

import onyx.cli.core.IDefaultValueProvider;
import onyx.cli.core.Parameter;

/**
 * A positional parameter of an action's executeTyped method.
 */
public class ParameterInfo {
    private final Parameter parameter;
    private final Class<?> parameterType;

    public ParameterInfo(Parameter parameter, Class<?> parameterType) {
        this.parameter = parameter;
        this.parameterType = parameterType;
    }

    /**
     * @return the annotation, or null when the parameter has none.
     */
    public Parameter getParameter() {
        return parameter;
    }

    public Class<?> getParameterType() {
        return parameterType;
    }

    /**
     * The name, in brackets when the parameter is optional.
     */
    @Override
    public String toString() {
        if (parameter == null)
            return parameterType.getSimpleName();
        return parameter.defaultValueProvider() == IDefaultValueProvider.class ? parameter.name() : "[" + parameter.name() + "]";
    }
}
