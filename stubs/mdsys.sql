-- Stand-in for the host database's RDF store: the tables and procedures that the client programs,
-- the SPARQL translator and the update engine call, in their plainest form. The stand-in driver
-- (oracle.jdbc.OracleDriver) runs this script on every connection to its H2 database MDSYS, so
-- each statement may run again.
-- A model M is a row in RDF_MODEL$ (its name upper case) and a view MDSYS."RDFM_M" of its rows
-- of RDF_LINK$; the README shows how to add one. Its application table, which a SPARQL update
-- names by owner, table and triple column, is a table of the user's with a CLOB (or VARCHAR2)
-- triple column: the value of SDO_RDF_TRIPLE_S, which also puts the triple into RDF_LINK$.
CREATE SCHEMA IF NOT EXISTS MDSYS;
CREATE SCHEMA IF NOT EXISTS SDO_RDF;
CREATE SCHEMA IF NOT EXISTS RDF_APIS;
CREATE SCHEMA IF NOT EXISTS RDF_APIS_INTERNAL;

-- INMEMORY is 'T' for a model that the host keeps in memory.
CREATE TABLE IF NOT EXISTS MDSYS.RDF_MODEL$ (
  MODEL_ID NUMBER PRIMARY KEY,
  MODEL_NAME VARCHAR2(25) NOT NULL UNIQUE,
  INMEMORY VARCHAR2(1));

-- Settings of the store. A row ('MDSYS', 'RDF_VALUE$', 'INVALID_ORDER_COLUMNS') would mean that
-- the values need migrating before a query is translated; there is none.
CREATE TABLE IF NOT EXISTS MDSYS.RDF_PARAMETER (
  NAMESPACE VARCHAR2(30),
  ATTRIBUTE VARCHAR2(30),
  VALUE VARCHAR2(4000));

-- VALUE_TYPE: UR (IRI), BN (blank node), PL, PL@, TL (plain, language-tagged and typed literals)
-- and PLL, PLL@, TLL for literals over 4000 characters, whose text is in LONG_VALUE.
CREATE TABLE IF NOT EXISTS MDSYS.RDF_VALUE$ (
  VALUE_ID NUMBER PRIMARY KEY,
  VALUE_NAME VARCHAR2(4000),
  VALUE_TYPE VARCHAR2(10) NOT NULL,
  LITERAL_TYPE VARCHAR2(4000),
  LANGUAGE_TYPE VARCHAR2(80),
  LONG_VALUE CLOB);
CREATE INDEX IF NOT EXISTS MDSYS.RDF_VALUE$_NAME ON MDSYS.RDF_VALUE$ (VALUE_NAME);
-- The last value id, from which a new value's id follows.
CREATE INDEX IF NOT EXISTS MDSYS.RDF_VALUE$_LAST ON MDSYS.RDF_VALUE$ (VALUE_ID DESC);

-- G_ID: the value id of the triple's graph, null in the default graph.
CREATE TABLE IF NOT EXISTS MDSYS.RDF_LINK$ (
  MODEL_ID NUMBER NOT NULL,
  P_VALUE_ID NUMBER NOT NULL,
  START_NODE_ID NUMBER NOT NULL,
  END_NODE_ID NUMBER NOT NULL,
  G_ID NUMBER,
  UNIQUE NULLS NOT DISTINCT (MODEL_ID, START_NODE_ID, P_VALUE_ID, END_NODE_ID, G_ID));

-- The user's SPARQL Update tables, in the session's schema: the quads to delete and to insert as
-- N-Triples terms, long objects in RDF$STC_CLOB (RDF_UPD_INS_CLOB$ with CLOB_UPDATE_SUPPORT=T).
CREATE TABLE IF NOT EXISTS RDF_UPD_DEL$ (
  RDF$STC_GRAPH VARCHAR2(4000),
  RDF$STC_SUB VARCHAR2(4000),
  RDF$STC_PRED VARCHAR2(4000),
  RDF$STC_OBJ VARCHAR2(4000),
  RDF$STC_CLOB CLOB);
CREATE TABLE IF NOT EXISTS RDF_UPD_INS$ (
  RDF$STC_GRAPH VARCHAR2(4000),
  RDF$STC_SUB VARCHAR2(4000),
  RDF$STC_PRED VARCHAR2(4000),
  RDF$STC_OBJ VARCHAR2(4000));
CREATE TABLE IF NOT EXISTS RDF_UPD_INS_CLOB$ (
  RDF$STC_GRAPH VARCHAR2(4000),
  RDF$STC_SUB VARCHAR2(4000),
  RDF$STC_PRED VARCHAR2(4000),
  RDF$STC_OBJ VARCHAR2(4000),
  RDF$STC_CLOB CLOB);

-- The tables of the session's schema.
CREATE VIEW IF NOT EXISTS USER_TABLES AS
  SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES
  WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND TABLE_TYPE = 'BASE TABLE';

-- The host's directories, which the stand-in driver keeps from CREATE OR REPLACE DIRECTORY and
-- DROP DIRECTORY; BFILENAME(directory, file) gives the file of one.
CREATE TABLE IF NOT EXISTS PUBLIC.ALL_DIRECTORIES (
  DIRECTORY_NAME VARCHAR2(128) PRIMARY KEY,
  DIRECTORY_PATH VARCHAR2(4000) NOT NULL);

CREATE ALIAS IF NOT EXISTS SDO_RDF.GET_MODEL_ID FOR 'mdsys.RdfHost.getModelId';
CREATE ALIAS IF NOT EXISTS RDF_APIS.START_BATCH$ FOR 'mdsys.RdfHost.startBatch';
CREATE ALIAS IF NOT EXISTS RDF_APIS.EXCHANGE_MODEL_PART$ FOR 'mdsys.RdfHost.exchangeModelPart';
CREATE ALIAS IF NOT EXISTS SDO_RDF_TRIPLE_S FOR 'mdsys.RdfHost.sdoRdfTripleS';
CREATE ALIAS IF NOT EXISTS RDF_APIS.LOOKUP_LITERAL FOR 'mdsys.RdfHost.lookupLiteral';
CREATE ALIAS IF NOT EXISTS RDF_APIS_INTERNAL.LOOKUP_CREATE_LITERAL
  FOR 'mdsys.RdfHost.lookupCreateLiteral';
CREATE ALIAS IF NOT EXISTS RDF_APIS_INTERNAL.LOOKUP_CREATE_URI FOR 'mdsys.RdfHost.lookupCreateUri';
CREATE ALIAS IF NOT EXISTS SYS_CONTEXT FOR 'mdsys.RdfHost.sysContext';
CREATE ALIAS IF NOT EXISTS BFILENAME FOR 'mdsys.RdfHost.bfilename';
