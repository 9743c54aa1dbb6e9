// The page side of the bridge: bc.exec sends a command to the app; the app answers through
// bc.callback and raises events through bc.event.
var bc = (function () {
    var callbacks = {}, listeners = {}, next = 0;
    function register(fn) {
        var id = "cb" + (next++);
        callbacks[id] = fn;
        return id;
    }
    return {
        exec: function (action, options, success, failure) {
            PluginManager.enqueue(JSON.stringify({
                action: action, options: options || {},
                successCallbackId: register(success), failureCallbackId: register(failure)
            }));
        },
        callback: function (id, data) {
            if (callbacks[id]) { callbacks[id](data); }
        },
        on: function (name, fn) {
            (listeners[name] = listeners[name] || []).push(fn);
        },
        event: function (name, data) {
            (listeners[name] || []).forEach(function (fn) { fn(data); });
        }
    };
})();
