-- Delivery Server tables for PostgreSQL.
CREATE TABLE SDCPROPERTY (NAME VARCHAR(255) NOT NULL PRIMARY KEY, STRINGVALUE VARCHAR(1024), DESCRIPTION VARCHAR(1024));
INSERT INTO SDCPROPERTY (NAME, STRINGVALUE) VALUES ('com.privavik.pulse.server.server.hostname', 'localhost');
INSERT INTO SDCPROPERTY (NAME, STRINGVALUE) VALUES ('com.privavik.pulse.server.http.listening.port', '1203');
