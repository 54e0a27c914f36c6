-- Delivery Server tables for Oracle.
CREATE TABLE SDCPROPERTY (NAME VARCHAR2(255) NOT NULL PRIMARY KEY, STRINGVALUE VARCHAR2(1024), DESCRIPTION VARCHAR2(1024));
INSERT INTO SDCPROPERTY (NAME, STRINGVALUE) VALUES ('com.privavik.pulse.server.server.hostname', 'localhost');
INSERT INTO SDCPROPERTY (NAME, STRINGVALUE) VALUES ('com.privavik.pulse.server.http.listening.port', '1203');
