-- Tables of the pipeline's PostgreSQL database: only the tables and columns that the named
-- statements of the JDBC DAOs (com.telvizo.genepanel.entities.jdbcDao) use. Loading it twice
-- changes nothing.

-- JDBCWebDesignDao
CREATE TABLE IF NOT EXISTS gpr_design (
	design_id TEXT PRIMARY KEY,
	design_name TEXT,
	bed_file_path TEXT
);
CREATE TABLE IF NOT EXISTS gpr_design_details (
	design_id TEXT NOT NULL,
	attribute TEXT NOT NULL,
	value TEXT,
	PRIMARY KEY (design_id, attribute)
);

-- JDBCWebJobDao
CREATE TABLE IF NOT EXISTS job_summary (
	job_id TEXT PRIMARY KEY,
	job_status TEXT,
	execution_context TEXT
);
CREATE TABLE IF NOT EXISTS job_properties (
	job_id TEXT NOT NULL,
	property_key TEXT NOT NULL,
	property_value TEXT
);

-- JDBCClientDao
CREATE TABLE IF NOT EXISTS client_connection_info (
	client_name TEXT PRIMARY KEY,
	number_of_jobs INTEGER NOT NULL DEFAULT 0
);

-- JDBCTrackDao
CREATE TABLE IF NOT EXISTS track_interval (
	track_id TEXT NOT NULL,
	track_type TEXT,
	chromosome TEXT NOT NULL,
	start_position INTEGER NOT NULL,
	end_position INTEGER NOT NULL,
	name TEXT
);

-- JDBCVcfDao
CREATE TABLE IF NOT EXISTS vcf_file (
	job_id TEXT NOT NULL,
	file_name TEXT NOT NULL,
	sample_name TEXT,
	user_name TEXT,
	file_path TEXT
);
CREATE TABLE IF NOT EXISTS vcf_entry (
	job_id TEXT NOT NULL,
	file_name TEXT NOT NULL,
	chromosome TEXT NOT NULL,
	position INTEGER NOT NULL,
	variant_id TEXT,
	ref TEXT,
	alt TEXT,
	qual TEXT,
	filter TEXT,
	info TEXT
);

-- JDBCCnvDao
CREATE TABLE IF NOT EXISTS cnv_segment (
	job_id TEXT NOT NULL,
	file_name TEXT,
	sample_name TEXT,
	chromosome TEXT NOT NULL,
	start_position BIGINT NOT NULL,
	end_position BIGINT NOT NULL,
	segment_values TEXT
);

-- JDBCUserDao
CREATE TABLE IF NOT EXISTS user_info (
	user_id TEXT PRIMARY KEY,
	user_name TEXT NOT NULL,
	user_domain TEXT
);

-- JDBCTriageDao
CREATE TABLE IF NOT EXISTS applied_rule_set (
	job_id TEXT NOT NULL,
	rule_set_name TEXT NOT NULL,
	user_id TEXT
);
