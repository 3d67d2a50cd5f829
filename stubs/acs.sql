-- Stand-in for the database of Axis Camera Station (on Windows, its Firebird database): the cameras it records.
CREATE TABLE IF NOT EXISTS camera (
	address VARCHAR(64) PRIMARY KEY,
	mac VARCHAR(17),
	recording_path VARCHAR(255),
	recording BOOLEAN DEFAULT TRUE
);
