(function () {
    var bridge = window.mywebinterface;
    var player = window.ytInitialPlayerResponse;
    if (!player) {
        var scripts = document.getElementsByTagName('script');
        for (var i = 0; i < scripts.length && !player; i++) {
            var text = scripts[i].textContent;
            var start = text.indexOf('ytInitialPlayerResponse = ');
            if (start < 0) continue;
            var json = text.substring(start + 'ytInitialPlayerResponse = '.length);
            var end = json.lastIndexOf('};');
            try {
                player = JSON.parse(json.substring(0, end + 1));
            } catch (e) {
                player = null;
            }
        }
    }
    if (!player || !player.videoDetails) {
        bridge.failed();
        return;
    }
    var id = player.videoDetails.videoId;
    if (bridge.getData().indexOf(id) < 0) {
        bridge.failed();
        return;
    }
    bridge.title(player.videoDetails.title);
    bridge.consume('status=ok&player_response=' + encodeURIComponent(JSON.stringify(player).replace(/&/g, '\\u0026')));
    bridge.done();
})()
