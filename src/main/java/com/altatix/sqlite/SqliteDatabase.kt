package com.altatix.sqlite

import common.connection
import java.nio.file.Path
import java.sql.Connection
import org.jetbrains.exposed.v1.core.DatabaseConfig
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/**
 * One SQLite file opened through Exposed. Reads and writes run one at a time, each in its own
 * transaction, where common.connection() is the JDBC connection to query.
 */
class SqliteDatabase private constructor(private val database: Database) : AutoCloseable {
    /** The tables a file holds; version is kept in the file's user_version. */
    data class Schema(val version: Int, val tables: List<Table>, val name: String)

    private val lock = Any()

    fun <T> read(block: () -> T): T = synchronized(lock) { transaction(database) { block() } }

    fun <T> write(block: () -> T): T = synchronized(lock) { transaction(database) { block() } }

    override fun close() = TransactionManager.closeAndUnregister(database)

    companion object {
        fun open(file: Path, schema: Schema): SqliteDatabase {
            val database = Database.connect(
                "jdbc:sqlite:$file?foreign_keys=true&busy_timeout=5000",
                driver = "org.sqlite.JDBC",
                databaseConfig = DatabaseConfig { defaultIsolationLevel = Connection.TRANSACTION_SERIALIZABLE },
            )
            transaction(database) {
                SchemaUtils.create(*schema.tables.toTypedArray())
                connection().createStatement().use { it.execute("PRAGMA user_version = ${schema.version}") }
            }
            return SqliteDatabase(database)
        }
    }
}
