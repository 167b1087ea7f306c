(function () {
    console.log('RepoDownload: ' + [RVI]);
})()
