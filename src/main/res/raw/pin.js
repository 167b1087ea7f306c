(function () {
    var bridge = window.mywebinterface;
    bridge.title(document.title);
    bridge.consume(document.documentElement.outerHTML);
    bridge.done();
})()
