// Shared by the pages: call(method, args) -> PnSDKNative.Method, answered through PnSDK.resolvePromise.
window.PnSDK = {seq: 0, promises: {}, resolvePromise: function (r) {
  var p = PnSDK.promises[r.promiseId]; delete PnSDK.promises[r.promiseId];
  if (p) { r.error ? p.reject(r.error) : p.resolve(r.result); }
}};
function call(method, args) {
  return new Promise(function (resolve, reject) {
    var id = String(++PnSDK.seq); PnSDK.promises[id] = {resolve: resolve, reject: reject};
    PnSDKNative.Method(JSON.stringify(Object.assign({method: method, promiseId: id}, args)));
  });
}
// The game's price list, [{productid, amount, currency}], served beside the passport that the stored config names.
function catalogue() {
  return call('get', {key: 'localConfigJson', persistence: true}).then(function (config) {
    return fetch(String((config || {}).passport).replace(/\/passport$/, '/products')).then(function (res) { return res.json(); });
  }).then(function (list) { return Array.isArray(list) ? list : []; }, function () { return []; });
}
