({status: 1, msg: 'rejected ' + data.datas.length})
