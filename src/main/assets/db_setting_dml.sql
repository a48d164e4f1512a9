INSERT INTO setting (name, value) VALUES ('session_id', NULL);
INSERT INTO setting (name, value) VALUES ('my_user_id', NULL);
INSERT INTO setting (name, value) VALUES ('message_version', '0');
INSERT INTO setting (name, value) VALUES ('vehicle_id', NULL);
INSERT INTO setting (name, value) VALUES ('order_id', NULL);
