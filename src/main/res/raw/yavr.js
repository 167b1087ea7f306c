(function () {
    window.repoDownloadLinks = window.repoDownloadLinks || {};
    window.repoDownloadLinks[[RAVR]] = [UAVR];
})()
