({n: Math.random()})
