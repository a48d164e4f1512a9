CREATE TABLE address (_id INTEGER PRIMARY KEY, remote_id INTEGER UNIQUE, district_id INTEGER, text TEXT,
    latitude REAL, longitude REAL);
