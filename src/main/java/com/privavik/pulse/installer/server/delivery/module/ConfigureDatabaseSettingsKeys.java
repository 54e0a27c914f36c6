/*
 * Declares the configuration keys the database settings step consumes; each constant is a typed
 * key whose KeyMeta name is the entry its value is read from. The keys cover field labels,
 * validation error texts, a title, default port and two URL patterns for each of MySQL, Oracle and
 * Postgres, and the text and image shown on a connection error. ConfigureDatabaseSettingsModule
 * lists this interface in its ConfigurationConsumer annotation.
 */
package com.privavik.pulse.installer.server.delivery.module;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Extends ConsumedKeySet so the set can be named as a consumed configuration key set.
 */
public interface ConfigureDatabaseSettingsKeys extends ConsumedKeySet {

    /**
     * Labels for the form fields start here; the required-field error texts follow below.
     */
    @KeyMeta(name = "configure.database.settings.hostname.label")
    public static final TextKey HOSTNAME_LABEL = new TextKey();

    @KeyMeta(name = "configure.database.settings.connection.url.label")
    public static final TextKey CONNECTION_URL_LABEL = new TextKey();

    /**
     * Text key for the database type, separate from the per-engine titles further down.
     */
    @KeyMeta(name = "configure.database.settings.database.type")
    public static final TextKey DATABASE_TYPE = new TextKey();

    /**
     * Error texts, one per failing check: missing host name, missing connection URL, malformed
     * URL, missing password, port out of range, missing port and missing user name.
     */
    @KeyMeta(name = "configure.database.settings.error.hostname.required")
    public static final TextKey ERROR_HOSTNAME_REQUIRED = new TextKey();

    @KeyMeta(name = "configure.database.settings.error.connection.url.required")
    public static final TextKey ERROR_CONNECTION_URL_REQUIRED = new TextKey();

    /**
     * Used when a connection URL is present but cannot be parsed, not when it is empty.
     */
    @KeyMeta(name = "configure.database.settings.error.malformed.connection.url")
    public static final TextKey ERROR_MALFORMED_CONNECTION_URL = new TextKey();

    @KeyMeta(name = "configure.database.settings.error.password.required")
    public static final TextKey ERROR_PASSWORD_REQUIRED = new TextKey();

    @KeyMeta(name = "configure.database.settings.error.port.out.of.range")
    public static final TextKey ERROR_PORT_OUT_OF_RANGE = new TextKey();

    @KeyMeta(name = "configure.database.settings.error.port.required")
    public static final TextKey ERROR_PORT_REQUIRED = new TextKey();

    @KeyMeta(name = "configure.database.settings.error.user.name.required")
    public static final TextKey ERROR_USER_NAME_REQUIRED = new TextKey();

    /**
     * The MySQL default port is an IntegerKey, so its configured value is read as a number rather
     * than text.
     */
    @KeyMeta(name = "configure.database.settings.mysql.default.port")
    public static final IntegerKey MYSQL_DEFAULT_PORT = new IntegerKey();

    /**
     * Default connection URL pattern for MySQL; the schema URL pattern for the same engine is a
     * separate key further down.
     */
    @KeyMeta(name = "configure.database.settings.mysql.default.url.pattern")
    public static final TextKey MYSQL_DEFAULT_URL_PATTERN = new TextKey();

    @KeyMeta(name = "configure.database.settings.message")
    public static final TextKey MESSAGE = new TextKey();

    @KeyMeta(name = "configure.database.settings.mysql.title")
    public static final TextKey MYSQL_TITLE = new TextKey();

    /**
     * Oracle has the same three keys as MySQL: default port, default URL pattern and title.
     */
    @KeyMeta(name = "configure.database.settings.oracle.default.port")
    public static final IntegerKey ORACLE_DEFAULT_PORT = new IntegerKey();

    @KeyMeta(name = "configure.database.settings.oracle.default.url.pattern")
    public static final TextKey ORACLE_DEFAULT_URL_PATTERN = new TextKey();

    @KeyMeta(name = "configure.database.settings.oracle.title")
    public static final TextKey ORACLE_TITLE = new TextKey();

    @KeyMeta(name = "configure.database.settings.password.label")
    public static final TextKey PASSWORD_LABEL = new TextKey();

    @KeyMeta(name = "configure.database.settings.port.label")
    public static final TextKey PORT_LABEL = new TextKey();

    @KeyMeta(name = "configure.database.settings.title")
    public static final TextKey TITLE = new TextKey();

    @KeyMeta(name = "configure.database.settings.schema.name.label")
    public static final TextKey SCHEMA_NAME_LABEL = new TextKey();

    /**
     * Label for the option to enter a custom connection URL instead of the separate host and port
     * fields.
     */
    @KeyMeta(name = "configure.database.settings.use.custom.connection.url.label")
    public static final TextKey USE_CUSTOM_CONNECTION_URL_LABEL = new TextKey();

    @KeyMeta(name = "configure.database.settings.username.label")
    public static final TextKey USERNAME_LABEL = new TextKey();

    /**
     * Postgres keys follow the same shape as the MySQL and Oracle ones above.
     */
    @KeyMeta(name = "configure.database.settings.postgres.default.port")
    public static final IntegerKey POSTGRES_DEFAULT_PORT = new IntegerKey();

    @KeyMeta(name = "configure.database.settings.postgres.default.url.pattern")
    public static final TextKey POSTGRES_DEFAULT_URL_PATTERN = new TextKey();

    @KeyMeta(name = "configure.database.settings.postgres.title")
    public static final TextKey POSTGRES_TITLE = new TextKey();

    /**
     * Each engine has its own schema URL pattern, kept apart from its default URL pattern.
     */
    @KeyMeta(name = "configure.database.settings.postgres.schema.url.pattern")
    public static final TextKey POSTGRES_SCHEMA_URL_PATTERN = new TextKey();

    @KeyMeta(name = "configure.database.settings.mysql.schema.url.pattern")
    public static final TextKey MYSQL_SCHEMA_URL_PATTERN = new TextKey();

    @KeyMeta(name = "configure.database.settings.oracle.schema.url.pattern")
    public static final TextKey ORACLE_SCHEMA_URL_PATTERN = new TextKey();

    /**
     * Text and image shown together when connecting to the database fails; the image is an
     * ImageKey, not text.
     */
    @KeyMeta(name = "configure.database.settings.connection.error.message")
    public static final TextKey CONNECTION_ERROR_MESSAGE = new TextKey();

    @KeyMeta(name = "configure.database.settings.connection.error.image")
    public static final ImageKey CONNECTION_ERROR_IMAGE = new ImageKey();

}
