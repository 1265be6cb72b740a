/*
 * Opens a MySQL connection through JDBC and builds UPDATE and INSERT statements as plain strings.
 * Connection settings live in static fields that setup overwrites. The no-argument constructor
 * reads them when called, so setup must come first. Both builders quote values through
 * convertValue2String, which escapes strings and writes DbFunction values unquoted.
 */
package onyx.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DbConnection {
    public static String DEFAULT_URL =  "jdbc:mysql://db.example:3306/appdb";
    public static String DEFAULT_USER = "appuser";
    public static String DEFAULT_PASSWORD = "<PASSWORD>";
    public static String DEFAULT_DB     = "appdb";
	
	static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


	public static void setup(String user, String password, String server) {
	 setup(user, password, server, DEFAULT_DB);
	}
	
    /**
     * The port stays 3306 and DEFAULT_DB is not updated, so db affects only the URL.
     */
    public static void setup(String user, String password, String server, String db) {
        DEFAULT_URL  = "jdbc:mysql://" + server + ":3306/" + db;
        DEFAULT_USER = user;
        DEFAULT_PASSWORD = password;
    }
	
	Connection mConnection = null;
	
	/**
	 * A connection failure becomes a ConnectException whose message shows user and URL with the
	 * password masked.
	 */
	public DbConnection(String connection_url, String user, String password) throws Exception {
		Class.forName("com.mysql.jdbc.Driver");
		try {
			mConnection = DriverManager.getConnection(connection_url, user, password);
		}catch (Exception e) {
			throw new ConnectException("Connect failed! " + user + "/******* URL: " + connection_url + " ERR: " + e, "Connect to database failed.");
		}
	}

	public DbConnection() throws Exception {
		this(DEFAULT_URL, DEFAULT_USER, DEFAULT_PASSWORD);
	}
	
	public Connection getConnection() {
		return mConnection;
	}
	
	public void close() throws Exception {
		mConnection.close();
	}
	
	
	/**
	 * Creates a sql string for update a table
	 */
	public static String createSqlUpdateString(String tableName, String idFieldName, String idFieldValue, Object[] fieldsAndValues) {
		// fieldsAndValues alternates names and values: table t, key id = 5 and {name, Bob} give
		// UPDATE t SET `name`='Bob' WHERE `id` = '5' LIMIT 1. An odd-length array throws
		// ArrayIndexOutOfBoundsException.
		StringBuffer sb = new StringBuffer();
		sb.append("UPDATE ");
		sb.append(tableName);
		sb.append(" SET ");
		for (int i=0; i<fieldsAndValues.length; i+=2) {
			if (i > 0)
				sb.append(",");
			convertValue2String(sb, fieldsAndValues[i], "`");
			sb.append("=");
			convertValue2String(sb, fieldsAndValues[i+1], "'");
		}

		sb.append(" WHERE ");
		convertValue2String(sb, idFieldName, "`");
		sb.append(" = ");
		convertValue2String(sb, idFieldValue, "'");
		sb.append(" LIMIT 1");
		
		return sb.toString();
	}


	/**
	 * Escaping characters in string to avoid sql injection.
	 * Quotes are escaped, characters not in the allowed set are dropped.
	 */
	public static String escapeStringSql(String input) {
		// Keeps ASCII letters, digits, space, CR, LF and the listed punctuation, and
		// backslash-prefixes both quote characters. Every other character is dropped, including
		// backslash, backtick, tab and non-ASCII letters: O'Brien followed by a tab becomes
		// O\'Brien.
		StringBuffer  sb = new StringBuffer();

		int limit = input.length();
	    
	    for (int i=0; i < limit; i++) {
	      char ch = input.charAt(i);
	      if ('a' <= ch && ch <= 'z') {
	        sb.append(ch);
	      } else if ('A' <= ch && ch <= 'Z') {
	        sb.append(ch);
	      } else if ('0' <= ch && ch <= '9') {
	        sb.append(ch);
	      } else if (ch == '\'') {
			sb.append('\\');
			sb.append(ch);
		  } else if (ch == '"') {
			sb.append('\\');
			sb.append(ch);
		  } else if (ch == '@') {
			sb.append(ch);
		  } else if (ch == ' ') {
			sb.append(ch);
          } else if (ch == '(') {
            sb.append(ch);
          } else if (ch == ')') {
            sb.append(ch);
		  } else if (ch == '[') {
		  		sb.append(ch);
		  } else if (ch == ']') {
		  		sb.append(ch);
		  } else if (ch == '{') {
		 		sb.append(ch);
		  } else if (ch == '}') {
			sb.append(ch);
		  } else if (ch == '=') {
			sb.append(ch);
		  } else if (ch == '.') {
			sb.append(ch);
		  } else if (ch == '?') {
			sb.append(ch);
		  } else if (ch == '!') {
			sb.append(ch);
		  } else if (ch == '-') {
			sb.append(ch);
		  } else if (ch == '_') {
			sb.append(ch);
		  } else if (ch == ',') {
			sb.append(ch);
		}else if (ch == '<') {
		sb.append(ch);
		  } else if (ch == '>') {
		sb.append(ch);
		  } else if (ch == ':') {
		sb.append(ch);
		  } else if (ch == ';') {
		sb.append(ch);
		  } else if (ch == ',') {
		sb.append(ch);
		  } else if (ch == '\r') {
		sb.append(ch);
		  } else if (ch == '\n') {
		sb.append(ch);
	      }
	    }
	    return sb.toString();
	}


	/**
	 * Creates a sql insert string.
	 * @param fieldsAndValues an array of field, value elements.
	 */
	public static String createSqlInsertString(String tableName, Object[] fieldsAndValues) {
		// Even indexes form the column list, odd ones the values: {a, 1, b, null} gives INSERT
		// INTO t (`a`,`b` ) VALUES('1','').
		StringBuffer sb = new StringBuffer();
		sb.append("INSERT INTO ");
		sb.append(tableName);
		sb.append(" (");
		appendValues(sb, fieldsAndValues, 0, 2, "`", ",");
		sb.append(" )");

		sb.append(" VALUES(");
		appendValues(sb, fieldsAndValues, 1, 2, "'", ",");
		sb.append(")");

		return sb.toString();
	}


	/**
	 * Holds raw SQL such as NOW() that is written unquoted and unescaped.
	 */
	static class DbFunction {
		public String mValue;
		
		public DbFunction(String value) {
			mValue = value;
		}
	}
	
	
	public final static DbFunction FctNow = new DbFunction("NOW()");


	private static void convertValue2String(StringBuffer sb, Object obj, String quoteStr) {
		// null becomes an empty quoted value, not NULL; Dates use yyyy-MM-dd HH:mm:ss; other
		// objects are quoted from toString without escaping.
		if (obj == null){
			sb.append(quoteStr); sb.append(quoteStr);
		}else if (obj instanceof String) {
			sb.append(quoteStr);
			sb.append(escapeStringSql((String)obj));
			sb.append(quoteStr);
		}else if (obj instanceof Date) {
			sb.append(quoteStr);
			sb.append(dateFormatter.format((Date)obj));
			sb.append(quoteStr);
		}else if (obj instanceof DbFunction) {
			sb.append(((DbFunction)obj).mValue);
		}else {
			sb.append(quoteStr);
			sb.append(obj.toString());
			sb.append(quoteStr);
		}
	}
	

	/**
	 * Steps from startidx by increment, writing the separator before each element after the first.
	 */
	private static void appendValues(StringBuffer sb, Object[] values, int startidx, int increment, String quoteChar, String sepChar) {
		for (int i=startidx; i<values.length; i+=increment) {
			if (i > startidx)
				sb.append(sepChar);
			convertValue2String(sb, values[i], quoteChar);
		}
	}
}
