(function (action) {
  var args = Array.prototype.slice.call(arguments, 1);
  var call = function (name) {
    var fn = window[name];
    return typeof fn === 'function' ? fn.apply(window, Array.prototype.slice.call(arguments, 1)) : undefined;
  };
  switch (action) {
    case 'watch': {
      var element = document.getElementById(args[0]);
      if (!element) return false;
      var subscription = args[1];
      window.addEventListener('message', function onPort(event) {
        if (event.data !== subscription || !event.ports || !event.ports[0]) return;
        window.removeEventListener('message', onPort);
        var port = event.ports[0];
        var check = setInterval(function () {
          if (!document.body.contains(element) || element.hidden) {
            clearInterval(check);
            port.postMessage('closed');
          }
        }, 500);
        window.addEventListener('error', function () { port.postMessage('unavailable'); });
      });
      return true;
    }
    case 'back':
      return call('telmevioBack') === true;
    case 'tailnet':
      call('setTailnetOrigin', args[0]);
      return true;
    case 'dashboardLabels':
      call('applyDashboardLabels');
      return true;
    case 'closeTool':
      call('closeTool');
      return true;
    case 'renameRig':
      if (typeof window.openRigRename !== 'function') return 'unavailable';
      return window.openRigRename(args[0], args[1]) === false ? 'pending' : 'opened';
    case 'firmware':
      if (typeof window.openFirmware !== 'function') return 'unavailable';
      return window.openFirmware(args[0], args[1], args[2]) === false ? 'pending' : 'opened';
    default:
      return false;
  }
})
