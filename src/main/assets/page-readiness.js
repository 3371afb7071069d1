/*
 * Called as (true, origin) at document start and as (false, origin) by each readiness probe.
 * Answers 1 once the top-level site page's document is ready and 0 before. At document start it
 * also asks the shell to probe as soon as the document is ready.
 */
(function (documentStart, origin) {
  if (window.top !== window || location.origin !== origin || location.pathname !== '/music/') return 0;
  var ready = document.readyState !== 'loading';
  if (documentStart && !ready && window.TongpinNative) {
    document.addEventListener('DOMContentLoaded', function () {
      window.TongpinNative.postMessage(JSON.stringify({ type: 'TONGPIN_PAGE_READY', version: 1 }));
    }, { once: true });
  }
  return ready ? 1 : 0;
})
