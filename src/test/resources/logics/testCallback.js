'success'
