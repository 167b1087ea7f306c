(function () {
    var bridge = window.mywebinterface;
    var media = /[.](mp4|m4v|webm|mkv|mov|avi|3gp|flv|mp3|m4a|aac|ogg|oga|opus|wav|flac)([?].*)?$/i;
    var found = {};
    var add = function (link) {
        if (link && link.indexOf('http') === 0) found[link] = true;
    };
    var sources = document.querySelectorAll('video, audio, source, embed');
    for (var i = 0; i < sources.length; i++) {
        add(sources[i].currentSrc);
        add(sources[i].src);
    }
    var links = document.querySelectorAll('a[href]');
    for (var j = 0; j < links.length; j++) {
        if (media.test(links[j].href)) add(links[j].href);
    }
    bridge.title(document.title);
    bridge.pageHtml(document.documentElement.outerHTML);
    bridge.consume(Object.keys(found).join(';'));
    bridge.done();
})()
