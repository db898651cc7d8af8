({status: 500, msg: 'bad request'})
