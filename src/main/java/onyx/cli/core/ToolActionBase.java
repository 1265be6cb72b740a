/*
 * Finds a command-line action by name among the concrete IToolAction classes scanned under the
 * onyx package, instantiates it and runs it with the remaining arguments. executeToolAction
 * resolves the name, optionally reading the arguments from a file. executeAction then separates
 * options from positional values and sets each option through its setter. It converts positionals
 * to the execute method's parameter types, fills trailing optional ones from default value
 * providers and invokes the method reflectively. ToolActionInfo supplies the reflected method,
 * parameters and options, and its text is appended to errors as usage help.
 */
package onyx.cli.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import onyx.cli.core.impl.OptionInfo;
import onyx.cli.core.impl.ParameterInfo;
import onyx.cli.core.impl.ToolActionInfo;
import onyx.cli.util.SimpleClassScanner;
import onyx.cli.util.StringPadder;
import onyx.cli.util.TypeConverter;

/**
 * Base ToolAction implementation 
 *
 */
public abstract class ToolActionBase implements IToolAction {
    
    /**
     * args[0] is the action name and the rest are options and positional values; the execute
     * method receives one converted value per declared parameter.
     */
    @Override
    public void executeAction(String[] args) throws Exception {
        ToolActionInfo toolActionInfo = new ToolActionInfo(this.getClass());
        if (toolActionInfo.getExecuteMethod() == null)
            throw new IllegalArgumentException("Method not found \"executeTyped\"!");

        List<ParameterInfo> params = toolActionInfo.getParameters();
        
        // Check if the number of non optional parameters is not exceeded.
        int optionalParameterCount = getOptionalParameterCount(params);
        int requiredParameterCount = params.size() - optionalParameterCount;
        // Option tokens are still counted here, so this only rejects calls with clearly too few
        // tokens: two required parameters and args {name, x} give 2 > 1. A positional still
        // missing after options are removed is caught in the loop below.
        if (requiredParameterCount > args.length - 1) {
            String paramInfos = params.stream()
                                      .map(cur -> cur.toString())
                                      .collect(Collectors.joining(", "));
            throw new IllegalArgumentException("Invalid number of parameters, actual(" + (args.length - 1) + ") required: " + params.size() + " parameters: " + paramInfos + "\n" + toolActionInfo);
        }

        // Collect the options. Note arg[0] is the action name itself.
        List<String> argsNoAction = Arrays.asList(args)
                                          .stream()
                                          .skip(1L)
                                          .collect(Collectors.toList());
        // Options are applied to this instance before any conversion, so their setters run even if
        // a positional later fails.
        String[] argsFiltered = applyOptions(toolActionInfo, argsNoAction, params.size());
        if (argsFiltered.length > params.size()) {
            String unexpectedArgs = Arrays.stream(argsFiltered)
                                          .skip(params.size())
                                          .collect(Collectors.joining(" "));
            throw new IllegalArgumentException("Unexpected arguments '" + unexpectedArgs + "'!");
        }
        
        Object[] parameters = new Object[params.size()];
        for (int i=0; i<parameters.length; ++i) {
            // Positionals map to parameters by index. With three parameters, one required, and
            // args {name, x}, slot 0 converts x and slots 1 and 2 take provider defaults.
            if (i < argsFiltered.length)
                parameters[i] = TypeConverter.convert(argsFiltered[i], params.get(i).getParameterType());
            else if (i < requiredParameterCount)
                throw new IllegalArgumentException("Missing parameter " + params.get(i) + "\n" + toolActionInfo);
            else
                parameters[i] = createDefaultValue(parameters, params.get(i).getParameter());
        }
        toolActionInfo.getExecuteMethod().invoke(this, parameters);
    }
    
    /**
     * A new provider is created per call through its no-argument constructor. It sees the array as
     * filled so far: earlier slots hold values, while the current and later ones are still null.
     */
    private static Object createDefaultValue(Object[] parameters, Parameter parameter) throws Exception {
        IDefaultValueProvider provider = parameter.defaultValueProvider().newInstance();
        return provider.getDefaultValue(parameters);
    }
    
    /**
     * Counts the trailing run of parameters whose annotation names a provider other than the
     * IDefaultValueProvider interface itself, which stands for none. Providers on slots {P, none,
     * Q} give 1, since the scan stops at the first slot from the end without one.
     */
    private static int getOptionalParameterCount(List<ParameterInfo> parameterInfos) {
        int optionalParameterCount = 0;
        for (int i=parameterInfos.size()-1; i>=0; --i) {
            Parameter parameter = parameterInfos.get(i).getParameter();
            if (parameter == null)
                break;
            if (parameter.defaultValueProvider() == IDefaultValueProvider.class)
                break;
            optionalParameterCount++;
        }
        return optionalParameterCount;
    }
    
    /**
     * Executes the given tool action. Either via the arguments directly or,
     * if the only argument is an existing file, via the lines of that file
     * (one argument per line). The arguments must have the format:
     * {action-name} {parameter1} {parameter2} {...}
     */
    public static void executeToolAction(String[] args) throws Exception {
        // A single argument naming an existing file is replaced by that file's lines, the first
        // being the action name. Blank lines stay as empty arguments, and an empty file ends in
        // the error below.
        if (args.length == 1) {
            File file = new File(args[0]);
            if (file.exists()) {
                List<String> lines = getLines(file);
                args = lines.toArray(new String[lines.size()]);
            }
        }
        
        if (args.length < 1)
            throw new Exception("Not enough arguments!");
        String name = args[0].toLowerCase();

        // Matching ignores case and the first scanned class with the name wins.
        ToolActionInfo actionInfo = getToolActionClasses().stream().filter(cur -> cur.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        if (actionInfo != null) {
            IToolAction action = actionInfo.getCls().newInstance();
            try {
                action.executeAction(args);
            }catch (InvocationTargetException e) {
                // Rethrows the exception raised inside the action's execute method instead of the
                // reflection wrapper.
                throw (Exception)e.getTargetException();
            }
            return;
        }
        throw new Exception("No action found for name \"" + name + "\"");
    }
    
    public static String getPossibleOperations() throws Exception {
        return getToolActionClasses().stream()
                   .map(cur -> cur.getName())
                   .collect(Collectors.joining(" "));
    }

    public static void showOperations(String indent, PrintStream ps) throws Exception {
        List<ToolActionInfo> actions = getToolActionClasses();
        // Names are padded to the longest so descriptions line up; an empty list gives width 0 and
        // prints nothing.
        int maxNameLength = actions.stream().map(cur -> cur.getName().length()).max(Integer::compare).orElse(0);
        actions.stream().forEach(cur -> ps.println(indent + StringPadder.pad(cur.getName(), maxNameLength) + " ... " + cur.getDescription()));
    }

    /**
     * Applies the options and return all none option parameters.
     * 
     * @param parameterCount the count of parameter the action require. 
     * After the first option, or once more arguments than this count were read,
     * non option arguments are no longer allowed.
     */
    private String[] applyOptions(ToolActionInfo toolActionInfo, List<String> optionValues, int parameterCount) throws IllegalArgumentException {
        try {
            boolean nonOptionAllowed = true;
            List<String> nonOptions = new ArrayList<String>();
            // i indexes every token, including values consumed by an option, while idx advances
            // once per loop pass. With one parameter and tokens {x, y, -v}, -v is at idx 2, so
            // from there on getOptionThrow is told positionals are no longer allowed.
            for (int i=0, idx=0; i<optionValues.size(); ++i, ++idx) {
                String curOptionValue = optionValues.get(i);
                if (idx >= parameterCount + 1)
                    nonOptionAllowed = false;
                
                // Only the first '=' splits: 'opt=a=b' gives name 'opt' and value 'a=b'.
                String[] parts = curOptionValue.split("=", 2);
                String optionName = parts[0];
                OptionInfo optionInfo = toolActionInfo.getOptionThrow(optionName, !nonOptionAllowed);
                if (optionInfo != null) {
                    nonOptionAllowed = false;
                    String optionValue = null;
                    if (parts.length > 1) {
                        optionValue = parts[1];
                    }else if (optionInfo.isArgumentRequired()) {
                        if (optionValues.size() <= i + 1)
                            throw new IllegalArgumentException("Missing argument for option '" + optionName + "'!");
                        optionValue = optionValues.get(i + 1);
                        ++i;
                    }else {
                        optionValue = "true"; // use "true" as default if option was given and no value was asigned
                    }
                    try {
                        optionInfo.getSetter().invoke(this, TypeConverter.convert(optionValue, optionInfo.getSetter().getParameterTypes()[0]));
                    }catch (Exception e) {
                        throw new IllegalArgumentException("Option '" + optionInfo.getName() + "' " + e.getMessage(), e);
                    }
                }else {
                    nonOptions.add(curOptionValue);
                }
            }
            return nonOptions.toArray(new String[nonOptions.size()]);
        }catch (Exception e) {
            // Failures are rethrown with the action's description appended as usage help.
            throw new IllegalArgumentException(e.getMessage() + "\n\n" + toolActionInfo, e);
        }
    }
    
    /**
     * No extra help text unless a subclass overrides this.
     */
    @Override
    public String getAdditionalHelpInfo() {
        return null;
    }

    /**
     * Rescans the classpath on every call.
     */
    public static List<ToolActionInfo> getToolActionClasses() throws Exception {
        return SimpleClassScanner.getClasses(ToolActionBase.class, "onyx")
                                 .stream()
                                 .filter(cur -> isToolActionCandidate(cur))
                                 .map(cur -> new ToolActionInfo(cur))
                                 .collect(Collectors.toList());
    }
    
    private static boolean isToolActionCandidate(Class<?> cls) {
        return IToolAction.class.isAssignableFrom(cls) && !cls.isInterface() && !Modifier.isAbstract(cls.getModifiers());
    }
    
	/**
	 * Each line is trimmed, so surrounding spaces in an argument line are lost.
	 */
	private static List<String> getLines(File file) throws Exception {
		BufferedReader rd = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        List<String> ret = new ArrayList<String>();
        while (true) {
            String line = rd.readLine();
            if (line == null)
                break;
            ret.add(line.trim());
        }
        rd.close();
        return ret;
	}
}
