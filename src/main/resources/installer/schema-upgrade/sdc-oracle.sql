-- Upgrades the Oracle Delivery Server tables from version 1 to version 2.
ALTER TABLE SDCPROPERTY ADD (DESCRIPTION VARCHAR2(1024));
DELETE FROM SDCSCHEMAVERSION;
