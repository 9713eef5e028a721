-- The targets table that mellevex.dotcom.Dotcom reads; its name is the TARGETTBL setting.
-- PROTOCOL 'S' marks a target reached over the secure protocol.
CREATE TABLE TARGETS (
    ID VARCHAR(64) NOT NULL,
    TYPE VARCHAR(32) NOT NULL,
    HOST VARCHAR(255) NOT NULL,
    PROTOCOL CHAR(1)
);
