// 记录敏感数据操作的审计日志
entity.partialSave('t_audit_log', new org.json.JSONObject(JSON.stringify(data)));
({status: 200, data: 'ok'})
