var CF = { rpc: {} };
