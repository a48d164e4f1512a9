CREATE TABLE orders (_id INTEGER PRIMARY KEY, remote_id INTEGER UNIQUE, status INTEGER, driver INTEGER,
    vehicle INTEGER, from_address TEXT, to_address TEXT, from_lat REAL, from_lon REAL, to_lat REAL,
    to_lon REAL, phone TEXT, timer_passed INTEGER, seconds_arrive INTEGER, minutes_arrive INTEGER,
    has_voucher INTEGER, price REAL, distance REAL, added_on TEXT, ts INTEGER, ts_local INTEGER);
