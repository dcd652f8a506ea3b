-- Routine J_SSOSDK e IT_MEF_O_OID chiamate da SSOEnablerBean, per MariaDB.
-- Leggono e scrivono la directory sso.oid_entry (stubs/sso.sql). Esito: '0' fatto o trovato, '1' no.
CREATE DATABASE IF NOT EXISTS J_SSOSDK;
CREATE DATABASE IF NOT EXISTS IT_MEF_O_OID;

-- gruppi dell'utente il cui nome inizia con p_prefix, separati da virgola
CREATE OR REPLACE FUNCTION J_SSOSDK.GET_CF_GROUPS(p_user VARCHAR(255), p_prefix VARCHAR(255)) RETURNS VARCHAR(4000)
  READS SQL DATA
  RETURN (SELECT GROUP_CONCAT(cn ORDER BY cn) FROM sso.oid_entry
          WHERE attr = 'uniquemember' AND val = p_user AND cn LIKE CONCAT(p_prefix, '%'));

CREATE OR REPLACE FUNCTION J_SSOSDK.GET_GROUPS(p_user VARCHAR(255)) RETURNS VARCHAR(4000)
  READS SQL DATA
  RETURN J_SSOSDK.GET_CF_GROUPS(p_user, '');

CREATE OR REPLACE FUNCTION J_SSOSDK.GET_CFIS(p_user VARCHAR(255)) RETURNS VARCHAR(4000)
  READS SQL DATA
  RETURN (SELECT MIN(val) FROM sso.oid_entry WHERE cn = p_user AND attr = 'codicefiscale');

DELIMITER //
-- READ: valori dell'attributo dell'utente; READCN: valori dell'attributo della voce di cn p_value;
-- WRITE aggiunge p_value, DELETE lo toglie, REPLACE lo rende l'unico valore
CREATE OR REPLACE PROCEDURE IT_MEF_O_OID.FUNZ_ATTRIBUTE(p_user VARCHAR(255), p_name VARCHAR(64),
    INOUT p_value VARCHAR(4000), p_control VARCHAR(16), OUT p_result VARCHAR(1))
  MODIFIES SQL DATA
BEGIN
  CASE p_control
  WHEN 'READ' THEN
    SET p_value = (SELECT GROUP_CONCAT(val ORDER BY val) FROM sso.oid_entry WHERE cn = p_user AND attr = p_name);
  WHEN 'READCN' THEN
    SET p_value = (SELECT GROUP_CONCAT(val ORDER BY val) FROM sso.oid_entry WHERE cn = p_value AND attr = p_name);
  WHEN 'WRITE' THEN
    INSERT IGNORE INTO sso.oid_entry VALUES (p_user, p_name, p_value);
  WHEN 'DELETE' THEN
    DELETE FROM sso.oid_entry WHERE cn = p_user AND attr = p_name AND val = p_value;
  WHEN 'REPLACE' THEN
    DELETE FROM sso.oid_entry WHERE cn = p_user AND attr = p_name;
    INSERT INTO sso.oid_entry VALUES (p_user, p_name, p_value);
  END CASE;
  SET p_result = IF(p_control LIKE 'READ%', IF(p_value IS NULL, '1', '0'), IF(ROW_COUNT() > 0, '0', '1'));
END//

-- READ: '0' se la voce dell'utente ha la classe p_class; WRITE la aggiunge, DELETE la toglie
CREATE OR REPLACE PROCEDURE IT_MEF_O_OID.FUNZ_OBJECT(p_user VARCHAR(255), p_class VARCHAR(255),
    p_control VARCHAR(16), OUT p_result VARCHAR(1))
  MODIFIES SQL DATA
BEGIN
  DECLARE l_class VARCHAR(4000) DEFAULT p_class;
  CASE p_control
  WHEN 'READ' THEN
    SET p_result = IF(EXISTS(SELECT 1 FROM sso.oid_entry WHERE cn = p_user AND attr = 'objectclass' AND val = p_class), '0', '1');
  WHEN 'WRITE' THEN
    CALL IT_MEF_O_OID.FUNZ_ATTRIBUTE(p_user, 'objectclass', l_class, p_control, p_result);
  WHEN 'DELETE' THEN
    CALL IT_MEF_O_OID.FUNZ_ATTRIBUTE(p_user, 'objectclass', l_class, p_control, p_result);
  END CASE;
END//
DELIMITER ;

GRANT EXECUTE ON J_SSOSDK.* TO 'sso'@'localhost';
GRANT EXECUTE ON IT_MEF_O_OID.* TO 'sso'@'localhost';
-- il driver JDBC legge i parametri delle routine da mysql.proc
GRANT SELECT ON mysql.proc TO 'sso'@'localhost';
