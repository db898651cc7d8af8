create table if not exists t_files (
    id int auto_increment primary key,
    f_filename varchar(255),
    f_real_name varchar(100),
    f_downloadpath varchar(500),
    f_filesize bigint,
    f_filetype varchar(100),
    f_operator varchar(50),
    f_form_type varchar(50),
    f_use_type varchar(50),
    f_upload_mode varchar(20),
    f_uploaddate datetime
);

create table if not exists t_audit_log (
    id int auto_increment primary key,
    f_operator_id varchar(50),
    f_operator_name varchar(50),
    f_cipher_data text,
    f_operate_table varchar(100),
    f_operate_fields varchar(255),
    f_operator_time varchar(50),
    f_module_name varchar(50)
);
