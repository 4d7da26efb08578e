-- Tables and columns that the project's raw SQL names (DB / DBUtils / SqlBuilder). The host's
-- stand-in loads this file into its embedded database on first use. Every table of an entity has
-- its rows' ids in fid (fentryid in an entry's table).

-- invoices and the data of the invoice receiving app
CREATE TABLE t_rim_invoice (
    fid BIGINT PRIMARY KEY,
    fserial_no VARCHAR(100),
    forg_id BIGINT,
    finvoice_type BIGINT,
    finvoice_code VARCHAR(50),
    finvoice_no VARCHAR(50),
    finvoice_date TIMESTAMP,
    finvoice_status VARCHAR(10),
    fcheck_status VARCHAR(10),
    fexpense_status VARCHAR(10),
    fdelete VARCHAR(10),
    ftotal_amount DECIMAL(23, 10),
    fcreatetime TIMESTAMP
);

CREATE TABLE t_rim_invoice_a (
    fid BIGINT PRIMARY KEY
);

CREATE TABLE t_rim_invoice_log (
    fid BIGINT,
    fcreate_time TIMESTAMP
);

CREATE TABLE t_rim_verify (
    fid BIGINT,
    fblack_list VARCHAR(100000),
    fsensitive_word VARCHAR(100000)
);

CREATE TABLE t_rim_expense_type (
    fid BIGINT,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    foperate_upload VARCHAR(10),
    foperate_scanner VARCHAR(10),
    foperate_qrcode VARCHAR(10),
    foperate_qrcode_type VARCHAR(50),
    foperate_enter VARCHAR(10),
    foperate_san_gun VARCHAR(10),
    foperate_company_invoice VARCHAR(10),
    foperate_person_invoice VARCHAR(10),
    foperate_excel_import VARCHAR(10),
    foperate_attach_upload VARCHAR(10),
    foperate_attach_scanner VARCHAR(10),
    foperate_attach_qrcode VARCHAR(10),
    foperate_att_qrcode_type VARCHAR(50)
);

CREATE TABLE t_rim_fpzs_config (
    fid BIGINT PRIMARY KEY,
    fschema_number VARCHAR(100),
    fschema_name VARCHAR(255),
    fsuitable_bill_types VARCHAR(255),
    fqrcode_type VARCHAR(10),
    fcreatedate TIMESTAMP,
    fmodifydate TIMESTAMP,
    fcreater BIGINT,
    fstatus VARCHAR(10),
    fpc_config_tag VARCHAR(100000),
    fmobile_config_tag VARCHAR(100000)
);

CREATE TABLE t_rim_fpzs_config_entry (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INT,
    fbill_number VARCHAR(100),
    fbill_name VARCHAR(255)
);

CREATE TABLE t_rim_down_init (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    ftax_no VARCHAR(50),
    ftax_name VARCHAR(255),
    forg BIGINT
);

CREATE TABLE t_rim_down_init_userorg (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INT,
    ftaxpayer_org BIGINT,
    ftaxpayer_tax_no VARCHAR(50),
    ftaxpayer_name VARCHAR(255)
);

CREATE TABLE t_rim_down_input (
    fid BIGINT PRIMARY KEY,
    fmodifytime TIMESTAMP
);

CREATE TABLE t_rim_down_account (
    fid BIGINT,
    fcreatetime TIMESTAMP
);

CREATE TABLE t_rim_down_apply_log (
    fid BIGINT,
    fcreatetime TIMESTAMP
);

CREATE TABLE t_rim_leqi_purpose (
    fid BIGINT,
    fhandle_status VARCHAR(10),
    fcreatetime TIMESTAMP
);

CREATE TABLE t_rim_select_account (
    fid BIGINT,
    fhandle_status VARCHAR(10),
    fcreate_time TIMESTAMP
);

CREATE TABLE t_rim_select_log (
    fid BIGINT,
    fcreate_time TIMESTAMP
);

CREATE TABLE t_rim_expense_df_log (
    fid BIGINT,
    fcreate_time TIMESTAMP
);

-- base data of the suite
CREATE TABLE t_bdm_blacklist_config (
    fid BIGINT PRIMARY KEY,
    fname VARCHAR(255),
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fenable VARCHAR(10),
    fmasterid BIGINT,
    fstatus VARCHAR(10),
    fcreatorid BIGINT
);

CREATE TABLE t_bdm_sensitive_wordlist (
    fid BIGINT PRIMARY KEY,
    fname VARCHAR(255),
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fenable VARCHAR(10),
    fmasterid BIGINT,
    fstatus VARCHAR(10),
    fcreatorid BIGINT
);

-- the host's files and metadata
CREATE TABLE t_bas_filepathmapping (
    ffileid VARCHAR(255) PRIMARY KEY,
    fpath VARCHAR(2000)
);

CREATE TABLE t_meta_bizapp (
    fid VARCHAR(50) PRIMARY KEY,
    fbizcloudid VARCHAR(50)
);

CREATE TABLE t_meta_entitydesign (
    fnumber VARCHAR(100),
    fbizappid VARCHAR(50)
);

-- the host's permissions
CREATE TABLE t_perm_adminschemedetail (
    fentryid BIGINT,
    fdetailid BIGINT PRIMARY KEY,
    fseq INT,
    fbizappid VARCHAR(50),
    fentitynum VARCHAR(100),
    fpermitemid VARCHAR(50)
);

CREATE TABLE t_perm_bizroleperm (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fseq INT,
    fpermitemid VARCHAR(50),
    fentitytypeid VARCHAR(100),
    fbizappid VARCHAR(50)
);

CREATE TABLE t_perm_bizroledisperm (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fseq INT,
    fpermitemid VARCHAR(50),
    fentitytypeid VARCHAR(100),
    fbizappid VARCHAR(50)
);

CREATE TABLE t_perm_disfunperm (
    fid VARCHAR(50) PRIMARY KEY,
    fuserid BIGINT,
    forgid BIGINT,
    fpermitemid VARCHAR(50),
    fentitytypeid VARCHAR(100),
    fentryid BIGINT,
    ffrom VARCHAR(50),
    fbizappid VARCHAR(50),
    fsource VARCHAR(50),
    fbizroleid BIGINT,
    fdimtype VARCHAR(50),
    fisincludesuborg VARCHAR(10)
);

CREATE TABLE t_perm_rolepermdetial (
    fid VARCHAR(50),
    fentryid VARCHAR(50) PRIMARY KEY,
    fseq INT,
    fcontrolmode VARCHAR(10),
    fpermitemid VARCHAR(50),
    finheritmode VARCHAR(10),
    fentitytypeid VARCHAR(100),
    fbizappid VARCHAR(50),
    froleid VARCHAR(50)
);

CREATE TABLE t_perm_userpermdetail (
    fid BIGINT,
    fuserid BIGINT,
    fdimtype VARCHAR(50),
    fdimid BIGINT,
    fisincludesub VARCHAR(10),
    fentryid VARCHAR(50) PRIMARY KEY,
    fseq INT,
    fcontrolmode VARCHAR(10),
    fpermitemid VARCHAR(50),
    fentitytypeid VARCHAR(100),
    fbizappid VARCHAR(50),
    fsource VARCHAR(50),
    fbizroleid BIGINT
);

CREATE TABLE t_perm_admingroupfunperm (
    fid BIGINT PRIMARY KEY,
    fusergroupid BIGINT,
    fappid VARCHAR(50),
    fpermitemid VARCHAR(50),
    fentitynum VARCHAR(100)
);
