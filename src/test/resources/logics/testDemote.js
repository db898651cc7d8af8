({status: 200, data: 'demoted'})
