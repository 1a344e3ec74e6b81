-- The tables and columns that ProjectFeatureRepository reads and writes.
CREATE TABLE IF NOT EXISTS mc_jpd (
    jpd_id bigint PRIMARY KEY,
    jpd_name varchar(255),
    url varchar(1024),
    saas boolean,
    legacy integer
);

CREATE TABLE IF NOT EXISTS mc_jpd_version (
    jpd_id_ref bigint,
    jpd_version varchar(64)
);

CREATE TABLE IF NOT EXISTS mc_jpd_license (
    jpd_ref bigint,
    license_type varchar(64)
);

CREATE TABLE IF NOT EXISTS mc_jpd_issue (
    jpd_id_ref bigint,
    issue_type varchar(64)
);

CREATE TABLE IF NOT EXISTS mc_jpd_lifecycle_link (
    jpd_id_ref bigint,
    storage_type varchar(64)
);

CREATE TABLE IF NOT EXISTS mc_jpd_project (
    id varchar(64) PRIMARY KEY,
    jpd_id_ref bigint,
    used integer,
    allotted integer,
    last_updated bigint
);

CREATE TABLE IF NOT EXISTS mc_bucket (
    id varchar(64) PRIMARY KEY,
    project_quantity varchar(1024),
    valid_date varchar(64),
    split_parent_id varchar(64)
);
