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
		// Commands whose callbacks travel among the arguments and stay until dropped.
		argumentCallbacks: { watch: true, unwatch: true, request: true, startLookup: true, startPublishing: true },

		register: function (fn, once) {
			var name = "CF_callback_" + (CF.internal.nextCallback++);
			window[name] = once ? function () { delete window[name]; return fn.apply(null, arguments); } : fn;
			return name;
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

		call: function (name, args) {
			args = Array.prototype.slice.call(args);
			var callback = null;
			if (CF.internal.argumentCallbacks[name]) {
				for (var i = 0; i < args.length; i++) {
					if (typeof args[i] === "function") {
						args[i] = CF.internal.register(args[i], false);
					}
				}
			} else if (args.length && typeof args[args.length - 1] === "function") {
				callback = CF.internal.register(args.pop(), true);
			}
			CF.internal.queue([name, callback].concat(args));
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
		CF.internal.call("log", [typeof value === "string" ? value : String(value)]);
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

["getJoin", "getJoins", "setJoin", "setJoins", "setToken", "getProperties", "setProperties", "watch", "unwatch",
	"listAdd", "listContents", "listInfo", "listRemove", "listScroll", "listUpdate", "runMacro", "stopMacro", "runCommand",
	"send", "request", "setSystemProperties", "crc", "hash", "openURL", "loadGUI", "getGuiDescription", "loadAsset",
	"setDeviceProperty", "startLookup", "stopLookup", "startPublishing", "stopPublishing", "flipToPage", "addTag",
	"removeTag", "launch", "interceptHardwareKey", "localSocketWrite"].forEach(function (name) {
	CF[name] = function () {
		CF.internal.call(name, arguments);
	};
});
