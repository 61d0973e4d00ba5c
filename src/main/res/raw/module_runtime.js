// Injected ahead of the GUI's scripts.
