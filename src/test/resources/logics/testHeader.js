({header: {'X-Test': 'yes'}, content: {status: 200, data: 1}})
