CF.userMain = function () { CF.setJoin("s1", "Scripted", 1); };
