package onyx.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.Test;

public class DbConnectionTest {
    @Test
    public void buildsInsertAndUpdateStatements() {
        Date date = new Date(0);
        String created = DbConnection.dateFormatter.format(date);
        assertEquals("INSERT INTO items (`id`,`name`,`created`,`changed`,`note` ) VALUES('1','O\\'Brien',NOW(),'" + created + "','')",
                DbConnection.createSqlInsertString("items", new Object[] { "id", 1, "name", "O'Brien", "created", DbConnection.FctNow, "changed", date, "note", null }));
        assertEquals("UPDATE items SET `name`='it\\'s',`changed`=NOW() WHERE `id` = '7' LIMIT 1",
                DbConnection.createSqlUpdateString("items", "id", "7", new Object[] { "name", "it's", "changed", DbConnection.FctNow }));
    }

    @Test
    public void escapingKeepsTheAllowedCharactersAndQuotesQuotes() {
        assertEquals("a Z9@()[]{}=.?!-_,<>:;\r\n", DbConnection.escapeStringSql("a Z9@()[]{}=.?!-_,<>:;\r\n"));
        assertEquals("\\'\\\"", DbConnection.escapeStringSql("'\""));
        assertEquals("xdrop", DbConnection.escapeStringSql("x\\`%*/#drop\u00e4"));
    }

    @Test
    public void failedConnectNamesUserAndUrlButNotThePassword() throws Exception {
        try {
            new DbConnection("jdbc:mysql://localhost:1/appdb", "someone", "topsecret");
            fail("connected to no server");
        } catch (ConnectException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Connect failed! someone/******* URL: jdbc:mysql://localhost:1/appdb ERR: "));
            assertFalse(e.getMessage().contains("topsecret"));
        }
    }
}
