-- The stored property graph g: one row per vertex / edge property (k = ' ' for an element
-- without properties), four list partitions on the id, and a change history gCHG$ that triggers
-- fill (it stands in for versioned reads; the current SCN is its largest scn, 0 when empty).
DROP TABLE IF EXISTS gVT$, gGE$, gCHG$;

CREATE TABLE gVT$ (
    vid BIGINT NOT NULL,
    vl VARCHAR(255),
    k VARCHAR(255),
    t INT,
    v VARCHAR(4000),
    vn DOUBLE,
    vt TIMESTAMP NULL,
    vts TIMESTAMP NULL,
    vte TIMESTAMP NULL,
    KEY (vid)
) PARTITION BY LIST (MOD(ABS(vid), 4)) (
    PARTITION p1 VALUES IN (0),
    PARTITION p2 VALUES IN (1),
    PARTITION p3 VALUES IN (2),
    PARTITION p4 VALUES IN (3)
);

CREATE TABLE gGE$ (
    eid BIGINT NOT NULL,
    svid BIGINT NOT NULL,
    dvid BIGINT NOT NULL,
    el VARCHAR(255),
    k VARCHAR(255),
    t INT,
    v VARCHAR(4000),
    vn DOUBLE,
    vt TIMESTAMP NULL,
    vts TIMESTAMP NULL,
    vte TIMESTAMP NULL,
    KEY (eid)
) PARTITION BY LIST (MOD(ABS(eid), 4)) (
    PARTITION p1 VALUES IN (0),
    PARTITION p2 VALUES IN (1),
    PARTITION p3 VALUES IN (2),
    PARTITION p4 VALUES IN (3)
);

CREATE TABLE gCHG$ (
    scn BIGINT AUTO_INCREMENT PRIMARY KEY,
    e CHAR(1) NOT NULL,
    act VARCHAR(6) NOT NULL,
    id BIGINT NOT NULL,
    svid BIGINT,
    dvid BIGINT,
    l VARCHAR(255),
    k VARCHAR(255),
    v VARCHAR(4000),
    vn DOUBLE,
    KEY (e, id, scn)
);

CREATE TRIGGER gVT$ins AFTER INSERT ON gVT$ FOR EACH ROW
    INSERT INTO gCHG$ (e, act, id, l, k, v, vn) VALUES ('V', 'ADD', NEW.vid, NEW.vl, NEW.k, NEW.v, NEW.vn);
CREATE TRIGGER gVT$del AFTER DELETE ON gVT$ FOR EACH ROW
    INSERT INTO gCHG$ (e, act, id, l, k, v, vn) VALUES ('V', 'REMOVE', OLD.vid, OLD.vl, OLD.k, OLD.v, OLD.vn);
CREATE TRIGGER gVT$updold BEFORE UPDATE ON gVT$ FOR EACH ROW
    INSERT INTO gCHG$ (e, act, id, l, k, v, vn) VALUES ('V', 'REMOVE', OLD.vid, OLD.vl, OLD.k, OLD.v, OLD.vn);
CREATE TRIGGER gVT$updnew AFTER UPDATE ON gVT$ FOR EACH ROW
    INSERT INTO gCHG$ (e, act, id, l, k, v, vn) VALUES ('V', 'ADD', NEW.vid, NEW.vl, NEW.k, NEW.v, NEW.vn);

CREATE TRIGGER gGE$ins AFTER INSERT ON gGE$ FOR EACH ROW
    INSERT INTO gCHG$ (e, act, id, svid, dvid, l, k, v, vn)
    VALUES ('E', 'ADD', NEW.eid, NEW.svid, NEW.dvid, NEW.el, NEW.k, NEW.v, NEW.vn);
CREATE TRIGGER gGE$del AFTER DELETE ON gGE$ FOR EACH ROW
    INSERT INTO gCHG$ (e, act, id, svid, dvid, l, k, v, vn)
    VALUES ('E', 'REMOVE', OLD.eid, OLD.svid, OLD.dvid, OLD.el, OLD.k, OLD.v, OLD.vn);
CREATE TRIGGER gGE$updold BEFORE UPDATE ON gGE$ FOR EACH ROW
    INSERT INTO gCHG$ (e, act, id, svid, dvid, l, k, v, vn)
    VALUES ('E', 'REMOVE', OLD.eid, OLD.svid, OLD.dvid, OLD.el, OLD.k, OLD.v, OLD.vn);
CREATE TRIGGER gGE$updnew AFTER UPDATE ON gGE$ FOR EACH ROW
    INSERT INTO gCHG$ (e, act, id, svid, dvid, l, k, v, vn)
    VALUES ('E', 'ADD', NEW.eid, NEW.svid, NEW.dvid, NEW.el, NEW.k, NEW.v, NEW.vn);
