package common

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager

/** The JDBC connection of the transaction this thread runs in. */
fun connection(): Connection = TransactionManager.current().connection.connection as Connection

/** Runs [sql] with [args] bound in order and maps each row. */
fun <T> Connection.query(sql: String, vararg args: Any?, row: (ResultSet) -> T): List<T> =
    prepareStatement(sql).use { statement ->
        statement.bind(*args).executeQuery().use { rows -> buildList { while (rows.next()) add(row(rows)) } }
    }

/** Runs [sql] with [args] bound in order; the count of rows it changed. */
fun Connection.update(sql: String, vararg args: Any?): Int =
    prepareStatement(sql).use { it.bind(*args).executeUpdate() }

/** Binds [args] to the parameters in order. */
fun PreparedStatement.bind(vararg args: Any?): PreparedStatement = apply {
    args.forEachIndexed { index, value -> setObject(index + 1, value) }
}
