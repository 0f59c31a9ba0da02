// Calls the admin API with the token from the page's link and shows the answers.
var token = new URLSearchParams(location.search).get("token") || "";

function show(text) {
  document.getElementById("message").textContent = text;
}

function call(method, path, body) {
  var options = { method: method, headers: { "x-admin-token": token } };
  if (body !== undefined) {
    options.headers["content-type"] = "application/json";
    options.body = JSON.stringify(body);
  }
  return fetch(path, options).then(function (response) { return response.json(); }).then(function (result) {
    show(result.msg);
    if (result.data && result.data.token) {
      token = result.data.token;
      history.replaceState(null, "", "/admin?token=" + token);
    }
    return result;
  });
}

function loadStatus() {
  call("GET", "/api/status").then(function (result) {
    document.getElementById("status").textContent = JSON.stringify(result.data, null, 2);
  });
}

document.querySelectorAll("[data-post]").forEach(function (button) {
  button.onclick = function () { call("POST", button.getAttribute("data-post")).then(loadStatus); };
});
document.getElementById("setDomain").onclick = function () {
  call("POST", "/api/config/domain", { domain: document.getElementById("domain").value }).then(loadStatus);
};
document.getElementById("setEntryUrl").onclick = function () {
  call("POST", "/api/config/entry-url", { entryUrl: document.getElementById("entryUrl").value }).then(loadStatus);
};
document.getElementById("upload").onclick = function () {
  var file = document.getElementById("file").files[0];
  if (!file) return;
  var form = new FormData();
  form.append("file", file);
  fetch("/upload", { method: "POST", headers: { "x-admin-token": token }, body: form })
    .then(function (response) { return response.json(); })
    .then(function (result) { show(result.msg + (result.data ? " " + result.data.path : "")); });
};
document.getElementById("loadLogs").onclick = function () {
  call("GET", "/api/logs").then(function (result) {
    document.getElementById("logs").textContent = (result.data.admin || []).concat(result.data.logcat || []).join("\n");
  });
};
loadStatus();
