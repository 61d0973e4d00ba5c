// The script runtime of the GUI's JavaScript (copied to ___iviewer_core.js): the global CF object.
// Each CF call is queued as a job [name, callbackName, args...] and the jobs go to the app in
// batches through iViewer.execute(JSON). The app answers by running "<callbackName>.apply(null, [...])",
// so callbacks are kept under global names. Scripts the app queues are fetched with
// iViewer.fetchNextCommand() each time the /sig long-poll on the app's RPC server returns.
var CF = {
	rpc: {},
	device: {},
	internal: {
		jobs: [],
		nextCallback: 1,

		register: function (fn, once) {
			var name = "CF_callback_" + (CF.internal.nextCallback++);
			window[name] = once ? function () { delete window[name]; return fn.apply(null, arguments); } : fn;
			return name;
		},

		// A callback that the app keeps and calls again: a function has one name, so that unwatch
		// names the function that watch registered.
		kept: function (fn) {
			return typeof fn === "function" ? fn.CF_name || (fn.CF_name = CF.internal.register(fn, false)) : fn;
		},

		dropFunctionWrapper: function (name) {
			delete window[name];
		},

		queue: function (job) {
			CF.internal.jobs.push(job);
			if (CF.internal.jobs.length == 1) {
				setTimeout(CF.internal.flush, 0);
			}
		},

		flush: function () {
			var jobs = CF.internal.jobs;
			CF.internal.jobs = [];
			if (jobs.length) {
				iViewer.execute(JSON.stringify(jobs));
			}
		},

		// Queues [name, callback, args...]: a trailing function is the callback of the call's result;
		// arguments left out take the values that the app's method takes for them (defaults).
		call: function (name, args, defaults) {
			args = Array.prototype.slice.call(args);
			var callback = null;
			if (args.length && typeof args[args.length - 1] === "function") {
				callback = CF.internal.register(args.pop(), true);
			}
			CF.internal.queue([name, callback].concat(CF.internal.pad(args, defaults)));
		},

		// Fills the arguments left out at the end with their defaults ([, , 0]: the third is 0).
		pad: function (args, defaults) {
			for (var i = args.length; defaults && i < defaults.length; i++) {
				args.push(defaults[i]);
			}
			return args;
		},

		functionAt: function (args) {
			var at = 0;
			while (at < args.length && typeof args[at] !== "function") {
				at++;
			}
			return at;
		},

		runQueued: function () {
			var script;
			while ((script = iViewer.fetchNextCommand()) != null) {
				try {
					(0, eval)(script);
				} catch (e) {
					CF.log(e);
				}
			}
		},

		poll: function () {
			var request = new XMLHttpRequest();
			request.open("GET", "http://127.0.0.1:" + CF.rpc.port + "/sig/" + CF.rpc.token, true);
			request.onreadystatechange = function () {
				if (request.readyState == 4) {
					CF.internal.runQueued();
					if (request.status != 410) {
						CF.internal.poll();
					}
				}
			};
			request.send();
		}
	},

	log: function (value) {
		console.log(typeof value === "string" ? value : JSON.stringify(value));
		CF.internal.queue(["log", null, 0, typeof value === "string" ? value : String(value)]);
	},

	// Runs the GUI's main code, then lets the app connect its systems.
	startUserCode: function () {
		if (CF.rpc.port > 0) {
			CF.internal.runQueued();
			CF.internal.poll();
		}
		try {
			if (typeof CF.userMain === "function") {
				CF.userMain();
			}
		} catch (e) {
			CF.log(e);
		}
		CF.internal.queue(["connectToSystems", null]);
	},

	CRC_8: "crc8", CRC_16: "crc16", CRC_16_CCITT: "crc16ccitt", CRC_16_MODBUS: "crc16modbus", CRC_32: "crc32", CRC_32C: "crc32c",
	OUTPUT_INT: 0, OUTPUT_HEX: 1, OUTPUT_BINARY: 2, OUTPUT_BINARY_LE: 3,
	LocalSocket: { ABSTRACT: 0, RESERVED: 1, FS: 2 },

	PageFlipEvent: "PageFlipEvent", OrientationChangeEvent: "OrientationChangeEvent", JoinChangeEvent: "JoinChangeEvent",
	PreloadingCompleteEvent: "PreloadingCompleteEvent", ObjectPressedEvent: "ObjectPressedEvent",
	ObjectDraggedEvent: "ObjectDraggedEvent", ObjectReleasedEvent: "ObjectReleasedEvent",
	InputFieldEditedEvent: "InputFieldEditedEvent", KeyboardUpEvent: "KeyboardUpEvent", KeyboardDownEvent: "KeyboardDownEvent",
	ListWillStartScrollingEvent: "ListWillStartScrollingEvent", ListDidScrollEvent: "ListDidScrollEvent",
	ListDidEndScrollingEvent: "ListDidEndScrollingEvent", GUISuspendedEvent: "GUISuspendedEvent", GUIResumedEvent: "GUIResumedEvent",
	NetworkStatusChangeEvent: "NetworkStatusChangeEvent", ConnectionStatusChangeEvent: "ConnectionStatusChangeEvent",
	FeedbackMatchedEvent: "FeedbackMatchedEvent", MovieInfoReceived: "MovieInfoReceived",
	MoviePlaybackStateChanged: "MoviePlaybackStateChanged", MovieLoadStateChanged: "MovieLoadStateChanged",
	DevicePropertyChangedEvent: "DevicePropertyChangedEvent"
};

["getJoin", "getJoins", "setJoins", "setToken", "getProperties", "listAdd", "listInfo", "listRemove", "listScroll",
	"listUpdate", "runMacro", "stopMacro", "runCommand", "setSystemProperties", "crc", "hash", "openURL", "loadGUI",
	"getGuiDescription", "loadAsset", "setDeviceProperty", "flipToPage", "addTag", "localSocketWrite"].forEach(function (name) {
	CF[name] = function () {
		CF.internal.call(name, arguments);
	};
});

// What the app's methods take for the arguments that a script may leave out
[["setJoin", [, , 1]], ["send", [, , 0]], ["listContents", [, 0, 0]], ["launch", [, null]], ["stopLookup", [, null]],
	["stopPublishing", [, , 0]]].forEach(function (call) {
	CF[call[0]] = function () {
		CF.internal.call(call[0], arguments, call[1]);
	};
});

// A tag removed without a new value leaves the join's own name
CF.removeTag = function (joins, value) {
	CF.internal.call("removeTag", value === undefined && typeof joins === "string" ? [joins, joins] : arguments);
};

// The calls whose callbacks travel among the arguments, where the app reads them

// CF.watch(event, [join or joins, or system and feedback, ...], callback, callImmediately)
CF.watch = function (event) {
	var args = Array.prototype.slice.call(arguments, 1), at = CF.internal.functionAt(args);
	CF.internal.queue(["watch", null, event, args.slice(0, at), CF.internal.kept(args[at]) || "", args[at + 1] ? 1 : 0]);
};

CF.unwatch = function (event, callback) {
	CF.internal.queue(["unwatch", null, event, CF.internal.kept(callback) || ""]);
};

// CF.setProperties(properties, duration, delay, curve, callback, callbackArgs...): the callback runs once the
// animation ends; duration and delay default to 0 and the curve to 3.
CF.setProperties = function () {
	var args = Array.prototype.slice.call(arguments), at = CF.internal.functionAt(args);
	if (at < args.length) {
		args = CF.internal.pad(args.slice(0, at), [, 0, 0, 3]).concat([CF.internal.register(args[at], true)], args.slice(at + 1));
	}
	CF.internal.queue(["setProperties", null].concat(args));
};

// A null callback removes the key's bindings; done then gets their callbacks.
CF.interceptHardwareKey = function (key, duration, type, callback, done) {
	CF.internal.queue(["interceptHardwareKey", typeof done === "function" ? CF.internal.register(done, true) : null,
		key, duration, type, callback ? CF.internal.kept(callback) : null]);
};

// CF.request(url, [method, [headers, [body]]], callback)
CF.request = function () {
	var args = Array.prototype.slice.call(arguments);
	if (typeof args[args.length - 1] === "function") {
		args[args.length - 1] = CF.internal.register(args[args.length - 1], true);
	}
	CF.internal.queue(["request", null].concat(args));
};

CF.startLookup = function (type, name, callback) {
	if (typeof name === "function") {
		callback = name;
		name = null;
	}
	CF.internal.queue(["startLookup", null, type, name, CF.internal.kept(callback)]);
};

CF.startPublishing = function (type, name, port, txt, callback) {
	if (typeof txt === "function") {
		callback = txt;
		txt = null;
	}
	CF.internal.queue(["startPublishing", null, type, name, port, txt, CF.internal.kept(callback)]);
};
