// Stand-in for the dispatch server, which can't be had: socket.io on 127.0.0.1.
// Settings: PORT (default 3000) and KEYS, the accepted login keys, comma-separated (default "testkey").
// On `login` {key, signType} it answers `loginCallBack` with {"msg":"global.success"} for an accepted
// key, else {"msg":"global.key.invalid"}. `POST /push/<event>` emits <event> with the body text
// to every logged-in connection and answers how many it reached.
const http = require('http');
const { Server } = require('socket.io');

const port = Number(process.env.PORT || 3000);
const keys = (process.env.KEYS || 'testkey').split(',');

const server = http.createServer((req, res) => {
  const push = req.method === 'POST' && /^\/push\/([^/?]+)$/.exec(req.url);
  if (!push) {
    res.writeHead(404).end();
    return;
  }
  let body = '';
  req.setEncoding('utf8');
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    const room = io.sockets.adapter.rooms.get('logged-in');
    io.to('logged-in').emit(decodeURIComponent(push[1]), body);
    res.end(String(room ? room.size : 0));
  });
});

const io = new Server(server);

io.on('connection', (socket) => {
  socket.on('login', (data) => {
    const accepted = data != null && keys.includes(data.key);
    if (accepted) socket.join('logged-in');
    socket.emit('loginCallBack', JSON.stringify({ msg: accepted ? 'global.success' : 'global.key.invalid' }));
  });
});

server.listen(port, '127.0.0.1', () => console.log(`dispatch stand-in on 127.0.0.1:${port}`));
