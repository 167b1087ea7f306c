(function () {
    var bridge = window.mywebinterface4;
    var page = '[EVI]';
    var match = /[?&]v=([^&]+)/.exec(page) || /youtu[.]be\/([^?&]+)/.exec(page);
    if (!match) {
        bridge.log('no video id in ' + page);
        bridge.linksDone();
        return;
    }
    var known = window.repoDownloadLinks || {};
    var config = window.ytcfg && window.ytcfg.get ? window.ytcfg : null;
    var key = config ? config.get('INNERTUBE_API_KEY') : null;
    var request = new XMLHttpRequest();
    request.open('POST', '/youtubei/v1/player' + (key ? '?key=' + key : ''));
    request.setRequestHeader('Content-Type', 'application/json');
    request.onload = function () {
        try {
            var streams = JSON.parse(request.responseText).streamingData || {};
            var formats = (streams.formats || []).concat(streams.adaptiveFormats || []);
            for (var i = 0; i < formats.length; i++) {
                var itag = String(formats[i].itag);
                if (formats[i].url && !known[itag]) bridge.link(itag, formats[i].url);
            }
        } catch (e) {
            bridge.log(String(e));
        }
        bridge.linksDone();
    };
    request.onerror = function () {
        bridge.log('the player data of ' + match[1] + ' could not be had');
        bridge.linksDone();
    };
    request.send(JSON.stringify({
        videoId: match[1],
        context: {
            client: {
                clientName: 'WEB_EMBEDDED_PLAYER',
                clientVersion: (config && config.get('INNERTUBE_CLIENT_VERSION')) || '1.20240101.00.00'
            },
            thirdParty: {embedUrl: 'https://www.youtube.com/embed/' + match[1]}
        }
    }));
})()
