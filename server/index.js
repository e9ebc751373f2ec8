// Parse Server on PostgreSQL: the backend of the falmabedi app (Parse Android SDK 1.17.x).
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const FileMailAdapter = require('../stubs/server/file-mail-adapter');
const FilePushAdapter = require('../stubs/server/file-push-adapter');
const seed = require('./seed.json');

const HERE = __dirname;
process.chdir(HERE); // fs-files-adapter stores under ./files relative to cwd

const env = (k, d) => process.env[k] || d;
const PORT = Number(env('PARSE_PORT', 1337));
const HOST = env('PARSE_HOST', '127.0.0.1');
const SERVER_URL = env('PARSE_SERVER_URL', `http://127.0.0.1:${PORT}/parse`);
const APP_ID = env('PARSE_APP_ID', 'falmabedi');
const MASTER_KEY = env('PARSE_MASTER_KEY', 'falmabediMasterKey');

const config = {
  appId: APP_ID,
  masterKey: MASTER_KEY,
  clientKey: env('PARSE_CLIENT_KEY', 'falmabediClientKey'), // the app sends X-Parse-Client-Key
  databaseURI: env('DATABASE_URI', 'postgres://parse:parsepw@127.0.0.1:5433/parse'),
  cloud: path.join(HERE, 'cloud/main.js'),
  serverURL: SERVER_URL,
  publicServerURL: env('PARSE_PUBLIC_SERVER_URL', SERVER_URL), // links in mails, file URLs
  mountPath: '/parse',
  port: PORT,
  host: HOST,
  appName: env('PARSE_APP_NAME', 'Falmabedi'), // required for password-reset mails

  allowClientClassCreation: true, // the app creates classes and columns from the client
  enforcePrivateUsers: false, // the app reads other users' pushId
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },

  filesAdapter: new FSFilesAdapter({}),
  emailAdapter: FileMailAdapter({ file: path.join(HERE, 'out/mails.log') }),
  push: { adapter: FilePushAdapter({ file: path.join(HERE, 'out/pushes.log') }) },
  auth: { facebook: { module: path.join(HERE, '../stubs/server/fake-facebook-auth.js') } },

  verifyUserEmails: false,
  preventLoginWithUnverifiedEmail: false,
  logLevel: env('PARSE_LOG_LEVEL', 'info'),
  logsFolder: path.join(HERE, 'logs'),
};

// Loads the data the app needs when it is absent: the fields that the app's not-equal filters read
// (PostgreSQL answers no rows for such a filter on a column the class does not have yet), the
// Config values and the one Settings row.
async function loadSeed() {
  const rest = (method, p, body) => fetch(SERVER_URL + p, {
    method,
    headers: { 'X-Parse-Application-Id': APP_ID, 'X-Parse-Master-Key': MASTER_KEY, 'Content-Type': 'application/json' },
    body: body && JSON.stringify(body),
  }).then(r => r.json());
  for (const [className, fields] of Object.entries(seed.schema)) {
    const current = (await rest('GET', `/schemas/${className}`)).fields;
    const absent = Object.keys(fields).filter(k => !(current && k in current));
    if (absent.length) {
      await rest(current ? 'PUT' : 'POST', `/schemas/${className}`,
        { className, fields: Object.fromEntries(absent.map(k => [k, fields[k]])) });
    }
  }
  const current = (await rest('GET', '/config')).params || {};
  const missing = Object.keys(seed.config).filter(k => !(k in current));
  if (missing.length) {
    await rest('PUT', '/config', { params: Object.fromEntries(missing.map(k => [k, seed.config[k]])) });
  }
  const settings = await rest('GET', '/classes/Settings?limit=1');
  if (!settings.results || settings.results.length === 0) {
    await rest('POST', '/classes/Settings', seed.Settings);
  }
}

ParseServer.startApp(config).then(loadSeed).then(() => {
  console.log(`parse-server ${require('parse-server/package.json').version} ready on ${SERVER_URL}`);
}).catch((e) => {
  console.error('FAILED to start parse-server:', e);
  process.exit(1);
});
