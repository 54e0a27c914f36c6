/*
 * Declares the text configuration keys used when loading the database schema. Going by the key
 * names, they cover a schema script, a version-table statement and a version-insert statement per
 * database, along with error messages, a schema-creation statement and the schema name. Every
 * member is a TextKey constant bound by @KeyMeta to its property name.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface LoadDatabaseSchemaKeys extends ConsumedKeySet {
    /**
     * One script key per database. The MySQL, Oracle and PostgreSQL keys differ only in their
     * property names.
     */
    @KeyMeta(name = "load.database.schema.mysql.script")
    public TextKey MYSQL_SCRIPT = new TextKey();
    
    @KeyMeta(name = "load.database.schema.oracle.script")
    public TextKey ORACLE_SCRIPT = new TextKey();
    
    @KeyMeta(name = "load.database.schema.postgres.script")
    public TextKey POSTGRES_SCRIPT = new TextKey();
    
    @KeyMeta(name = "load.database.schema.error.message")
    public TextKey ERROR_MESSAGE = new TextKey();
    
    @KeyMeta(name = "load.database.schema.error.schema.creation")
    public TextKey ERROR_SCHEMA_CREATION = new TextKey();
    
    @KeyMeta(name = "load.database.create.schema.sql.statement")
    public TextKey CREATE_SCHEMA_STATEMENT = new TextKey();
    
    /**
     * The version-table statement has a separate key for each of the three databases.
     */
    @KeyMeta(name = "load.database.create.schema.version.table.mysql.statement")
    public TextKey CREATE_SCHEMA_VERSION_MYSQL = new TextKey();
    
    @KeyMeta(name = "load.database.create.schema.version.table.oracle.statement")
    public TextKey CREATE_SCHEMA_VERSION_ORACLE = new TextKey();
    
    @KeyMeta(name = "load.database.create.schema.version.table.postgres.statement")
    public TextKey CREATE_SCHEMA_VERSION_POSTGRES = new TextKey();
    
    /**
     * MySQL has its own insert key. Unlike the table keys, the other databases share the single
     * key below.
     */
    @KeyMeta(name = "load.database.mysql.create.insert.current.schema.version")
    public TextKey INSERT_MYSQL_SCHEMA_VERSION = new TextKey();
    
    @KeyMeta(name = "load.database.create.insert.current.schema.version")
    public TextKey INSERT_SCHEMA_VERSION = new TextKey();
    
    /**
     * The name of the database schema, kept as plain text like every other key here.
     */
    @KeyMeta(name = "load.database.schema.name")
    public TextKey SCHEMA_NAME = new TextKey();
    
}
