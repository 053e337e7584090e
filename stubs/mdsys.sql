-- Stand-in for the host database's RDF store: the tables and procedures that the client programs
-- call, in their plainest form. The stand-in driver (oracle.jdbc.OracleDriver) runs this script on
-- every connection to its H2 database MDSYS, so each statement may run again.
-- A model M is a row in RDF_MODEL$ (its name upper case) and a view MDSYS."RDFM_M" of its rows
-- of RDF_LINK$; the README shows how to add one.
CREATE SCHEMA IF NOT EXISTS MDSYS;
CREATE SCHEMA IF NOT EXISTS SDO_RDF;
CREATE SCHEMA IF NOT EXISTS RDF_APIS;

CREATE TABLE IF NOT EXISTS MDSYS.RDF_MODEL$ (
  MODEL_ID NUMBER PRIMARY KEY,
  MODEL_NAME VARCHAR2(25) NOT NULL UNIQUE);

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

CREATE TABLE IF NOT EXISTS MDSYS.RDF_LINK$ (
  MODEL_ID NUMBER NOT NULL,
  P_VALUE_ID NUMBER NOT NULL,
  START_NODE_ID NUMBER NOT NULL,
  END_NODE_ID NUMBER NOT NULL,
  PRIMARY KEY (MODEL_ID, START_NODE_ID, P_VALUE_ID, END_NODE_ID));

CREATE ALIAS IF NOT EXISTS SDO_RDF.GET_MODEL_ID FOR 'mdsys.RdfHost.getModelId';
CREATE ALIAS IF NOT EXISTS RDF_APIS.START_BATCH$ FOR 'mdsys.RdfHost.startBatch';
CREATE ALIAS IF NOT EXISTS RDF_APIS.EXCHANGE_MODEL_PART$ FOR 'mdsys.RdfHost.exchangeModelPart';
CREATE ALIAS IF NOT EXISTS SDO_RDF_TRIPLE_S FOR 'mdsys.RdfHost.sdoRdfTripleS';
