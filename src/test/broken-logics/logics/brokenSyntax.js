({status: 200,
