package onyx.cli.util;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class TypeConverter {
    private TypeConverter() {}
    
    private static final String dateString = "dd.MM.yyyy";
    private static DateFormat formatter = new SimpleDateFormat(dateString);
    
    public static String getDateFormatString() {
        return dateString.toUpperCase();
    }
    
    /**
     * Try to convert the given string value to the destination type.
     * If this is an array then the single elements are separated by ";", if 
     * there is no ";" and the elements are not strings then the elements
     * will be tried to be separated by " ".
     */
    public static Object convert(String value, Class<?> destinationType) throws IllegalArgumentException {
        if (destinationType.isArray()) {
            String[] elements = value.split(";");

            // Only split values if there are no ; and it isnt a String type.
            // Reason: Values may contain spaces!
            if (elements.length <= 1 && destinationType.getComponentType() != String.class)
                elements = value.split(" ");

            Object arr = Array.newInstance(destinationType.getComponentType(), elements.length);
            for (int i=0; i<elements.length; ++i) {
                Array.set(arr, i, convert(elements[i], destinationType.getComponentType()));
            }
            return arr;
        }
        if (destinationType == String.class)
        	return value;
        if (destinationType == int.class)
            return Integer.valueOf(value);
        if (destinationType == long.class)
            return Long.valueOf(value);
        if (destinationType == float.class)
            return Double.valueOf(value).floatValue();
        if (destinationType == double.class)
            return Double.valueOf(value);
        if (destinationType == boolean.class) {
            if (!(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")))
                throw new IllegalArgumentException("Invalid value for boolean must be either 'true' or 'false', actual '" + value + "'");
            return value.toLowerCase().equals("true");
        }
        if (destinationType == Date.class) {
            try {
                return formatter.parse(value);
            }catch (ParseException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        return createFromString(value, destinationType);
    }
    
    private static Object createFromString(String value, Class<?> type) throws IllegalArgumentException {
        try {
            Constructor<?> constr = type.getConstructor(String.class);
            if (constr == null)
                throw new IllegalArgumentException("Type does not have a constructor taking a string \"" + type.getName() + "\"!");
            return constr.newInstance(value);
        }catch (InvocationTargetException e) {
            throw new IllegalArgumentException(e.getTargetException().getMessage(), e.getTargetException());
        }catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
