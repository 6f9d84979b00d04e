-- A small graph for the example: labelled vertices with an integer, a double and a string property, a vertex
-- without properties, and labelled edges with a property. One row per property; ' ' marks an element without any.
DELETE FROM gVT$;
DELETE FROM gGE$;
INSERT INTO gVT$ (vid, vl, k, t, v, vn) VALUES
  (1, 'person', 'age', 2, NULL, 31), (1, 'person', 'score', 4, NULL, 7.5), (1, 'person', 'name', 1, 'Alice', NULL),
  (2, 'person', 'age', 2, NULL, 42), (2, 'person', 'score', 4, NULL, 3.25), (2, 'person', 'name', 1, 'Bob', NULL),
  (3, 'person', 'age', 2, NULL, 27), (3, 'person', 'name', 1, 'Carol', NULL),
  (4, 'city', 'name', 1, 'Lisbon', NULL),
  (5, 'city', ' ', NULL, NULL, NULL);
INSERT INTO gGE$ (eid, svid, dvid, el, k, t, v, vn) VALUES
  (10, 1, 2, 'knows', 'weight', 4, NULL, 0.5),
  (11, 2, 3, 'knows', 'weight', 4, NULL, 0.75),
  (12, 1, 4, 'livesIn', ' ', NULL, NULL, NULL),
  (13, 3, 5, 'livesIn', ' ', NULL, NULL, NULL),
  (14, 4, 1, 'home', 'weight', 4, NULL, 1);
