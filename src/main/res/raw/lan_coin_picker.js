(function (panelIdentity, rig, lang) {
  if (typeof window.openCoinPicker !== 'function') return 'unavailable';
  return window.openCoinPicker(panelIdentity, rig, lang) === false ? 'pending' : 'opened';
})
