({status: 0, count: data.datas.length})
