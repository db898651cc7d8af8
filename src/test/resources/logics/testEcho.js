({status: 200, data: data})
