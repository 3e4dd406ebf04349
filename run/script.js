// Script of the catalog pages: transcription views, local anchors, images, pages and texts.
var views = ['TEXT_STRUCTURE', 'MANUSCRIPT_LAYOUT'];
var viewLabels = ['Show manuscript layout', 'Show text structure'];
var shownView = 0;

function showView(n) {
  shownView = n;
  for (var i = 0; i !== views.length; i++) {
    var div = document.getElementById(views[i]);
    if (div) div.style.display = (i === n) ? 'block' : 'none';
  }
  var button = document.getElementById('btnToggle');
  if (button) button.textContent = viewLabels[n];
}

function init() {
  showView(0);
}

function toggleTranscription() {
  showView(1 - shownView);
}

function localReference(id) {
  var name = id.replace(/^#/, '');
  var anchors = document.getElementsByName(name);
  for (var i = 0; i !== anchors.length; i++) {
    if (anchors[i].offsetParent !== null) {
      anchors[i].scrollIntoView();
      return;
    }
  }
  window.location.hash = name;
}

function displayImage(id) {
  var url = (typeof facsmap === 'undefined') ? undefined : facsmap[id];
  window.open(url ? url : '../LoadImage?image=' + id, 'image');
}

function displayHTML(name) {
  var parts = name.split('#');
  var page = parts[0].replace(/^xml\//, '').replace(/\.(xml|html)$/, '') + '.html';
  window.open(parts.length === 2 ? page + '#' + parts[1] : page, 'html');
}

function displayText(name) {
  var parts = name.split('#');
  var text = parts[0].replace(/^texts\//, '').replace(/\.slp$/, '');
  window.open('../texts/' + text + '.slp', 'text');
}
