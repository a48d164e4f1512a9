CREATE TABLE session (remote_id INTEGER UNIQUE, user_id INTEGER, vehicle_id INTEGER, order_id INTEGER,
    queue TEXT, login_status INTEGER, in_order INTEGER, name TEXT, logged_out TEXT);
