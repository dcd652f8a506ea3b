-- Sostituti (stand-in) su MariaDB del repository Oracle SSO e di Oracle Internet Directory:
-- partner_app: la registrazione delle applicazioni partner letta dall'SDK in stubs/oracle/security/sso/enabler;
-- oid_entry: la directory, una riga per valore (cn della voce, nome dell'attributo, valore).
CREATE DATABASE IF NOT EXISTS sso;
CREATE OR REPLACE TABLE sso.partner_app (
  token VARCHAR(64) PRIMARY KEY,
  site_id VARCHAR(64) NOT NULL UNIQUE,
  site_key VARCHAR(64) NOT NULL,
  login_url VARCHAR(255) NOT NULL,
  logout_url VARCHAR(255) NOT NULL,
  success_url VARCHAR(255) NOT NULL);
INSERT INTO sso.partner_app VALUES
  ('app', 'APP', 'Ln9sB68S7s6qcGtgYT6N3A==', 'http://sso.portal.example:8080/sso/auth',
   'http://app.portal.example:8080/logout', 'http://app.portal.example:8080/success'),
  ('appfed', 'APPFED', '3jL7CayrocaBcshmcqKntA==', 'http://sso.portal.example:8080/sso/auth',
   'http://fed.portal.example:8080/logout', 'http://fed.portal.example:8080/success');
CREATE OR REPLACE TABLE sso.oid_entry (
  cn VARCHAR(255) NOT NULL,
  attr VARCHAR(64) NOT NULL,
  val VARCHAR(255) NOT NULL,
  PRIMARY KEY (cn, attr, val));
INSERT INTO sso.oid_entry VALUES
  ('mario.rossi', 'objectclass', 'person'), ('mario.rossi', 'objectclass', 'inetOrgPerson'),
  ('mario.rossi', 'codicefiscale', 'RSSMRA80A01H501U'), ('mario.rossi', 'mail', 'mario.rossi@portal.example'),
  ('anna.bianchi', 'objectclass', 'person'), ('anna.bianchi', 'codicefiscale', 'BNCNNA85M41F205X'),
  ('anna.bianchi', 'mail', 'anna.bianchi@portal.example'),
  ('MOD-CONTABILITA', 'uniquemember', 'mario.rossi'), ('MOD-PERSONALE', 'uniquemember', 'mario.rossi'),
  ('MOD-PERSONALE', 'uniquemember', 'anna.bianchi'), ('PORTALE', 'uniquemember', 'mario.rossi');
CREATE USER IF NOT EXISTS 'sso'@'localhost' IDENTIFIED BY 'sso';
GRANT ALL ON sso.* TO 'sso'@'localhost';
