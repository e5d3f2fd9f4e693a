// The church's server, shared by the pages: the same address as server_url in strings.xml.
var SERVER_URL = "http://localhost:8765";

// Posts the params form-encoded and hands the parsed JSON answer, or null on failure, to done.
function post(path, params, done) {
    var body = [];
    for (var key in params) {
        body.push(key + "=" + encodeURIComponent(params[key]));
    }
    var xhr = new XMLHttpRequest();
    xhr.open("POST", SERVER_URL + path);
    xhr.setRequestHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
    xhr.onload = function () {
        var answer = null;
        try {
            answer = JSON.parse(xhr.responseText);
        } catch (e) {
        }
        done(answer);
    };
    xhr.onerror = function () {
        done(null);
    };
    xhr.send(body.join("&"));
}
