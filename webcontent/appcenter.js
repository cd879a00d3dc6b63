// The App Center page. The functions it calls without defining them (getAppsJson, getOS,
// queryAppStatus, ...) are the plug-in's browser functions.
var apps = window.apps || {};

// Takes the processed catalogue from the plug-in once it has one; until then, the raw one that
// the apps.json script set.
function queryApps() {
    try {
        var json = getAppsJson();
        if (json) {
            apps = JSON.parse(json);
        }
    } catch (e) {
        log('queryApps', String(e));
    }
}

var appCenter = {
    labels: {'install': 'Select', 'update': 'Select update', 'upto-date': 'Installed', 'pending': 'Pending'},

    start: function () {
        queryApps();
        appCenter.init();
        browserReady();
    },

    init: function () {
        var root = document.getElementById('apps');
        root.innerHTML = '';
        var os = getOS();
        for (var category in apps) {
            var entries = apps[category].filter(function (entry) { return appCenter.isShown(entry, os); });
            if (entries.length > 0) {
                var section = appCenter.add('section', '', root);
                appCenter.add('h2', category, section);
                entries.forEach(function (entry) { appCenter.render(entry, section); });
            }
        }
    },

    isShown: function (entry, os) {
        return isVersionAcceptable(entry.minVersion || '', entry.maxVersion || '')
            && (!entry.productFamilies || isProductSupported(entry.productFamilies))
            && (!entry.os || entry.os.indexOf(os) >= 0);
    },

    add: function (tag, text, parent) {
        var element = document.createElement(tag);
        element.textContent = text;
        parent.appendChild(element);
        return element;
    },

    render: function (entry, parent) {
        var app = appCenter.add('div', '', parent);
        app.className = 'app';
        if (entry.image) {
            appCenter.add('img', '', app).src = entry.image;
        }
        appCenter.add('h3', entry.name, app);
        appCenter.add('p', entry.description || '', app);
        ['url', 'download'].forEach(function (key) {
            if (entry[key]) {
                var link = appCenter.add('a', key == 'url' ? 'More information' : 'Download', app);
                link.href = '#';
                link.onclick = function () { openExternalBrowser(entry[key]); return false; };
            }
        });
        if (entry.repos && entry.ius) {
            var repos = entry.repos.map(function (repo) { return repo.url; });
            var ius = entry.ius.map(function (iu) { return iu.iu; });
            var id = getUniqueId(repos, ius);
            var status = appCenter.add('button', '...', app);
            status.id = 'status-' + id;
            status.onclick = function () { toggleAppsToIntall(id, repos, ius, !!entry.isWare); };
            appCenter.add('button', 'Install now', app).onclick = function () {
                installApp(repos.join(','), ius.join(','));
            };
            queryAppStatus(id, repos, ius);
        }
    },

    appStatusChanged: function (id, status) {
        var button = document.getElementById('status-' + id);
        if (button) {
            button.textContent = appCenter.labels[status] || status;
            button.className = status;
            button.disabled = status == 'upto-date';
        }
    },

    // repos comes as the text of a JSON array, ius as an array.
    updateAppStatus: function (id, repos, ius) {
        queryAppStatus(id, JSON.parse(repos), ius);
    }
};

window.onerror = function (message) {
    log('page error', String(message));
};
